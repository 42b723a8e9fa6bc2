#!/bin/bash
# bootstrap.sh — fresh Debian 12 (root). Source it:  . ./bootstrap.sh
# 1) apt: libgtk-3-0 (SWT), xvfb + xauth (xvfb-run needs xauth; it is only a Recommends of xvfb);
# 2) JDK >= 21 from /usr/lib/jvm (BREE JavaSE-21; JDK 17 fails with "Unknown OSGi execution environment").
# 3) Maven >= 3.9 (Tycho 4 fails on Debian's 3.8.7); if none, fetch 3.9.11 from Central with the system mvn.
pkgs="libgtk-3-0 xvfb xauth"
missing=$(for p in $pkgs; do dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
command -v mvn >/dev/null || missing="$missing maven"
[ -n "${missing// /}" ] && apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends $missing
for j in /usr/lib/jvm/temurin-25-jdk-amd64 /usr/lib/jvm/temurin-25-jdk-arm64 /usr/lib/jvm/*; do
  v=$("$j/bin/java" -XshowSettings:properties -version 2>&1 | sed -n 's/ *java.specification.version = //p')
  [ "${v:-0}" -ge 21 ] 2>/dev/null && { export JAVA_HOME=$j; break; }
done
[ -n "${JAVA_HOME:-}" ] || echo "bootstrap: no JDK >= 21 in /usr/lib/jvm" >&2
mv_ok() { mvn -B -v 2>/dev/null | sed 's/\x1b\[[0-9;]*m//g' | awk '/^Apache Maven/{split($3,a,".");ok=a[1]>3||(a[1]==3&&a[2]>=9)} END{exit !ok}'; }
if ! mv_ok; then
  M=${MAVEN_DIR:-$PWD/.tools/apache-maven-3.9.11}
  if [ ! -x "$M/bin/mvn" ]; then
    (cd / && mvn -B -q dependency:copy -Dartifact=org.apache.maven:apache-maven:3.9.11:tar.gz:bin -DoutputDirectory="$M.dl") \
      && mkdir -p "$(dirname "$M")" && tar xzf "$M.dl/apache-maven-3.9.11-bin.tar.gz" -C "$(dirname "$M")"
  fi
  export PATH=$M/bin:$PATH
fi
mvn -B -v | head -1; echo "JAVA_HOME=$JAVA_HOME"
