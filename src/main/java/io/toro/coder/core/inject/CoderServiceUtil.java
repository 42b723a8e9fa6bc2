package io.toro.coder.core.inject;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public final class CoderServiceUtil {

    private CoderServiceUtil() {
    }

    /**
     * Returns the OSGi service registered under the given class, or <code>null</code> if there is none.
     */
    public static <T> T getBundleService(Class<T> serviceClass) {
        BundleContext context = FrameworkUtil.getBundle(CoderServiceUtil.class).getBundleContext();
        ServiceReference<T> reference = context.getServiceReference(serviceClass);
        return reference == null ? null : context.getService(reference);
    }

}
