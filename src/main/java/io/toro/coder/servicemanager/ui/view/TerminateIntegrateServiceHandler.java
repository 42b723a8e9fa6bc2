/*
 * Eclipse command handler that terminates the services and service instances picked in the current
 * structured selection. Selected services go first, and only those with at least one instance not
 * marked terminated. Selected instances follow, skipping those already terminated or whose service
 * was just terminated.
 */
package io.toro.coder.servicemanager.ui.view;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.servicemanager.api.IntegrateService;
import io.toro.coder.servicemanager.api.IntegrateServiceInstance;
import io.toro.coder.servicemanager.api.IntegrateServiceManager;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class TerminateIntegrateServiceHandler extends AbstractHandler {
	/**
	 * An instance is treated as stopped only when its status equals this string exactly; any other
	 * status, including null, counts as running.
	 */
	private static final String TERMINATED = "Terminated";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Object[] selection = HandlerUtil.getCurrentStructuredSelection(event).toArray();
		// The same manager handles both the service pass and the instance pass.
		IntegrateServiceManager serviceManager = CoderServiceUtil.getBundleService(IntegrateServiceManager.class);

		// Aggregate the list of services to terminate
		List<IntegrateService> services = Stream.of(selection)
			.filter(IntegrateService.class::isInstance)
			.map(IntegrateService.class::cast)
			.filter(service -> canTerminateService(serviceManager, service))
			.collect(Collectors.toList());
		
		if (!services.isEmpty()) {
		  serviceManager.terminateServices(services);
		}
		
		// Aggregate the list of service instances to terminate, excluding services since we've already added and 
		// terminated all the service instances implicitly
		List<IntegrateServiceInstance> serviceInstances = Stream.of(selection)
			.filter(IntegrateServiceInstance.class::isInstance)
			.map(IntegrateServiceInstance.class::cast)
			.filter(serviceInstance -> canTerminateServiceInstance(services, serviceInstance))
			.collect(Collectors.toList());

		if (!serviceInstances.isEmpty()) {
			serviceManager.terminateServiceInstances(serviceInstances);
		}

		return null;
	}

	private boolean canTerminateServiceInstance(List<IntegrateService> services, IntegrateServiceInstance serviceInstance) {
		// The services list uses equals-based containment, so an instance whose service is in it
		// is skipped.
		if (services.contains(serviceInstance.getService()) || TERMINATED.equals(serviceInstance.getStatus())) {
			return false;
		} else {
			return true;
		}
	}

	private boolean canTerminateService(IntegrateServiceManager serviceManager, IntegrateService service) {
		List<IntegrateServiceInstance> serviceInstances = service.getServiceInstances();
		// An empty list on the service falls back to the manager's lookup; if that is empty too,
		// anyMatch returns false and the service is not terminated.
		if (serviceInstances.isEmpty()) {
			serviceInstances = serviceManager.getServiceInstances(service);
		}
		return serviceInstances.stream()
			.anyMatch(serviceInstance -> !TERMINATED.equals(serviceInstance.getStatus()));
	}
}
