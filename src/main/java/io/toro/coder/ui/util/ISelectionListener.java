package io.toro.coder.ui.util;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * A {@link SelectionListener} that only handles {@link #widgetSelected(SelectionEvent)}, so a lambda can be one.
 */
@FunctionalInterface
public interface ISelectionListener extends SelectionListener {

    @Override
    default void widgetDefaultSelected(SelectionEvent e) {
        // not handled
    }

}
