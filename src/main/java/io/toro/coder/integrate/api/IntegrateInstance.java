package io.toro.coder.integrate.api;

import java.util.Objects;

/**
 * A TORO Integrate server the IDE knows, by name and url.
 */
public class IntegrateInstance {

    private final String name;
    private final String url;
    private final boolean connected;

    public IntegrateInstance(String name, String url, boolean connected) {
        this.name = name;
        this.url = url;
        this.connected = connected;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * By name, so a viewer keeps an instance selected when the instances are loaded again.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof IntegrateInstance && Objects.equals(name, ((IntegrateInstance) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

}
