package io.toro.coder.servicemanager.api;

import io.toro.coder.integrate.api.IntegrateInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A service running on an Integrate instance; its type is <code>flux</code> or <code>gloop</code>.
 */
public class IntegrateService {

    private String name;
    private String type;
    private transient IntegrateInstance integrateInstance;
    private final transient List<IntegrateServiceInstance> serviceInstances = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public IntegrateInstance getIntegrateInstance() {
        return integrateInstance;
    }

    public void setIntegrateInstance(IntegrateInstance integrateInstance) {
        this.integrateInstance = integrateInstance;
    }

    /**
     * The instances fetched so far; empty until they are fetched.
     */
    public List<IntegrateServiceInstance> getServiceInstances() {
        return serviceInstances;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IntegrateService && Objects.equals(name, ((IntegrateService) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

}
