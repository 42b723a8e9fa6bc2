package io.toro.coder.integrate.api;

import java.util.EventObject;

/**
 * Tells that the Integrate instances of an {@link IntegrateInstanceStore}, or their connection, changed.
 */
public class IntegrateInstanceChangedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public IntegrateInstanceChangedEvent(IntegrateInstanceStore source) {
        super(source);
    }

}
