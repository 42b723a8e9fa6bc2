package io.toro.coder.ui.control.builder;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ButtonBuilder {

    private final Button button;

    private ButtonBuilder(Button button) {
        this.button = button;
    }

    public static ButtonBuilder newButton(Composite parent, int style, String text) {
        Button button = new Button(parent, style);
        button.setText(text);
        return new ButtonBuilder(button);
    }

    public ButtonBuilder selected(boolean selected) {
        button.setSelection(selected);
        return this;
    }

    public ButtonBuilder selectionListener(SelectionListener listener) {
        button.addSelectionListener(listener);
        return this;
    }

}
