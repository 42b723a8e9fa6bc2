/*
 * Property tester for menu and handler expressions on service tree rows. canTerminate is true for
 * an instance whose status is not exactly "Terminated". For a service, canTerminate is true if any
 * of its instances is not terminated. type compares an instance's service type with the expected
 * value. Receivers other than services and instances, and unknown properties, all give false.
 */
package io.toro.coder.servicemanager.ui.view;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.servicemanager.api.IntegrateService;
import io.toro.coder.servicemanager.api.IntegrateServiceInstance;
import io.toro.coder.servicemanager.api.IntegrateServiceManager;

import java.util.List;
import java.util.Objects;

import org.eclipse.core.expressions.PropertyTester;

public class IntegrateServiceTester extends PropertyTester {

    public static final String CAN_TERMINATE = "canTerminate";
    public static final String TYPE = "type";
    
    private static final String TERMINATED = "Terminated";
    private IntegrateServiceManager serviceManager;

    public IntegrateServiceTester() {

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object,
     * java.lang.String, java.lang.Object[], java.lang.Object)
     */
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {

        if (!(receiver instanceof IntegrateService) && !(receiver instanceof IntegrateServiceInstance)) {
            return false;
        }

        // The manager is looked up again on each test call.
        this.serviceManager = CoderServiceUtil.getBundleService(IntegrateServiceManager.class);

        switch (property) {
        case CAN_TERMINATE:

            if (receiver instanceof IntegrateServiceInstance) {
                IntegrateServiceInstance serviceInstance = (IntegrateServiceInstance) receiver;
                // For example, "Running" gives true, and "Terminated" gives false; the match is
                // case-sensitive.
                return !TERMINATED.equals(serviceInstance.getStatus());
            } else if (receiver instanceof IntegrateService) {

                return canTerminateService((IntegrateService) receiver);
            }

            break;

        case TYPE:

            if (receiver instanceof IntegrateServiceInstance) {
                // Only instances are tested for type; a service receiver gives false.
                return Objects.equals(expectedValue, ((IntegrateServiceInstance) receiver).getService().getType());
            }

            return false;

        default:
            return false;

        }

        return false;

    }

    /**
     * If no instances are cached, the manager is queried directly on the calling thread, and the
     * result is not stored on the service. A service with no instances at all gives false.
     */
    private boolean canTerminateService(IntegrateService service) {
        // Check to see the service instances
        List<IntegrateServiceInstance> serviceInstances = service.getServiceInstances();

        if (serviceInstances.isEmpty()) {
            serviceInstances = serviceManager.getServiceInstances(service);
        }

        return serviceInstances.stream()
                .anyMatch(serviceInstance -> !TERMINATED.equals(serviceInstance.getStatus()));
    }

}
