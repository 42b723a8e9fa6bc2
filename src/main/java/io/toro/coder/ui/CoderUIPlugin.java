package io.toro.coder.ui;

import io.toro.coder.servicemanager.ui.ServiceManagerUIPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.FrameworkUtil;

public final class CoderUIPlugin {

    private CoderUIPlugin() {
    }

    /**
     * Returns the image at the given path of this bundle (see {@link Images}), cached in the plug-in's image registry.
     */
    public static Image getImage(String path) {
        ImageRegistry registry = ServiceManagerUIPlugin.getInstance().getImageRegistry();
        if (registry.getDescriptor(path) == null) {
            registry.put(path, ImageDescriptor
                    .createFromURL(FrameworkUtil.getBundle(CoderUIPlugin.class).getEntry(path)));
        }
        return registry.get(path);
    }

}
