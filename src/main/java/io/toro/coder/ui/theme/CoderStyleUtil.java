package io.toro.coder.ui.theme;

import org.eclipse.swt.widgets.ToolBar;

public final class CoderStyleUtil {

    private CoderStyleUtil() {
    }

    public static void styleFlatButton(ToolBar toolBar) {
        toolBar.setBackground(toolBar.getParent().getBackground());
    }

}
