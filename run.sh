#!/bin/bash
# Starts the Eclipse IDE workbench (org.eclipse.ui.ide.workbench) with this plug-in installed, on exactly the bundle
# set Tycho resolved for the UI tests: `mvn -B verify` leaves it in target/work/configuration/config.ini. The test-only
# bundles are left out. The Integrate instances preference points at the stand-ins in stubs/ (start them first).
# Needs a $DISPLAY; extra args go to Eclipse (e.g. -clean).
set -euo pipefail
cd "$(dirname "$0")"
SRC=target/work/configuration/config.ini; RUN=${RUN:-target/run}
[ -f "$SRC" ] || { echo "no $SRC: run 'mvn -B verify' first (tests not skipped)" >&2; exit 1; }
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
mkdir -p "$RUN/configuration"
# config.ini is a properties file (':' escaped as '\:'); osgi.bundles is one comma-separated line
ini=$(sed 's/\\:/:/g' "$SRC")
bundles=$(grep '^osgi.bundles=' <<<"$ini" | cut -d= -f2- | tr ',' '\n' \
  | grep -vE '/(junit-|opentest4j-|apiguardian-|org\.eclipse\.tycho\.surefire)|-test-[0-9a-f-]+\.jar' | paste -sd,)
fw=$(grep '^osgi.framework=' <<<"$ini" | cut -d= -f2-)
launcher=$(tr ',' '\n' <<<"$bundles" | grep -o '/.*/org\.eclipse\.equinox\.launcher-[^/]*\.jar')
printf 'osgi.framework=%s\nosgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\n' "$fw" "$bundles" > "$RUN/configuration/config.ini"
# the Equinox launcher (not EclipseStarter's main) stops the framework and exits when the workbench closes
exec "$JAVA" -Declipse.application=org.eclipse.ui.ide.workbench -Declipse.e4.inject.javax.warning=false \
  -cp "$launcher" org.eclipse.equinox.launcher.Main -framework "$fw" \
  -configuration "$RUN/configuration" -data "$RUN/workspace" -consoleLog \
  -pluginCustomization stubs/plugin_customization.ini "$@"
