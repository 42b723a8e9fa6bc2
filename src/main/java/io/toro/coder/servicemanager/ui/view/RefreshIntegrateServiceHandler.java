/*
 * Command handler that reloads the instances of the service selected in the active Service Manager
 * view. It does nothing unless the active part is that view and the first selected element is a
 * service.
 */
package io.toro.coder.servicemanager.ui.view;

import io.toro.coder.servicemanager.api.IntegrateService;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class RefreshIntegrateServiceHandler extends AbstractHandler {

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.
     * commands.ExecutionEvent)
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        // The part service is taken from the active window so that the handler acts on its active
        // part.
        EPartService partService = HandlerUtil.getActiveWorkbenchWindow(event).getService(EPartService.class);
        MPart part = partService.getActivePart();

        IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);

        if (part != null && part.getObject() instanceof IntegrateServiceManagerView
                && selection.getFirstElement() instanceof IntegrateService) {
            IntegrateServiceManagerView serviceManagerView = (IntegrateServiceManagerView) part.getObject();

            // refreshService clears the cached instances, so the tree fetches them again.
            serviceManagerView.refreshService((IntegrateService) selection.getFirstElement());

        }

        // The command returns no result.
        return null;
    }



}
