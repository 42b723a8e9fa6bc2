package io.toro.coder.integrate.api;

@FunctionalInterface
public interface IntegrateInstanceListener {

    void integrateInstanceChanged(IntegrateInstanceChangedEvent event);

}
