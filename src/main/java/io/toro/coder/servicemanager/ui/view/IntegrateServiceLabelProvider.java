/*
 * Supplies the text and icon for the Name column of the service tree. A service row shows its name
 * and an icon chosen by its type. Any other row, such as a service instance, gets empty styled
 * text and the base provider's image.
 */
package io.toro.coder.servicemanager.ui.view;

import io.toro.coder.servicemanager.api.IntegrateService;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

class IntegrateServiceLabelProvider extends LabelProvider
        implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

    @Override
    public StyledString getStyledText(Object element) {

        if (element instanceof IntegrateService) {
            return new StyledString(((IntegrateService) element).getName());
        }

        return new StyledString();
    }

    @Override
    public Image getImage(Object element) {

        if (element instanceof IntegrateService) {

            // Only the exact type string "flux" gets the flux icon; every other type, including
            // null, falls through to the gloop icon.
            if ("flux".equals(((IntegrateService) element).getType())) {
                return CoderUIPlugin.getImage(Images.FLUX);
            } else {
                return CoderUIPlugin.getImage(Images.GLOOP);
            }
        }

        return super.getImage(element);
    }

}
