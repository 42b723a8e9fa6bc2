package io.toro.coder.ui;

public interface Images {

    public static final String FLUX = "icons/flux.png";

    public static final String GLOOP = "icons/gloop.png";

    public static final String REFRESH = "icons/refresh.png";

}
