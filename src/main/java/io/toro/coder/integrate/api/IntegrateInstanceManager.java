package io.toro.coder.integrate.api;

public class IntegrateInstanceManager {

    private final IntegrateInstanceStore integrateInstanceStore = new IntegrateInstanceStore();

    public IntegrateInstanceStore getIntegrateInstanceStore() {
        return integrateInstanceStore;
    }

}
