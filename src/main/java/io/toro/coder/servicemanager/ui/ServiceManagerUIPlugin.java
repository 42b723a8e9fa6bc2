package io.toro.coder.servicemanager.ui;

import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.servicemanager.api.IntegrateServiceManager;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator: registers the {@link IntegrateInstanceManager} and the {@link IntegrateServiceManager} as OSGi
 * services, for the view to inject and the handlers to look up.
 */
public class ServiceManagerUIPlugin extends AbstractUIPlugin {

    private static ServiceManagerUIPlugin instance;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        instance = this;
        context.registerService(IntegrateInstanceManager.class, new IntegrateInstanceManager(), null);
        context.registerService(IntegrateServiceManager.class, new IntegrateServiceManager(), null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        instance = null;
        super.stop(context);
    }

    public static ServiceManagerUIPlugin getInstance() {
        return instance;
    }

}
