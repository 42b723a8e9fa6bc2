package io.toro.coder.servicemanager.api;

import java.util.Objects;

/**
 * A running (or terminated) instance of an {@link IntegrateService}.
 */
public class IntegrateServiceInstance {

    private String id;
    private String status;
    private transient IntegrateService service;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public IntegrateService getService() {
        return service;
    }

    public void setService(IntegrateService service) {
        this.service = service;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IntegrateServiceInstance && Objects.equals(id, ((IntegrateServiceInstance) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

}
