/*
 * Shows the services of one connected Integrate instance in a virtual tree, with each service
 * expanding to its instances, their ids and statuses. The instance is chosen in a read-only combo.
 * Picking an instance, the Refresh button, the 5-second auto-refresh chain and changes in the
 * instance store all lead to fetchServices. fetchServices flags the previous FetchServicesJob as
 * canceled and starts a new one. That job's result becomes the tree input on the UI thread, with
 * expanded rows and the selection carried over. The child rows are loaded lazily by the content
 * provider. Tree selections are forwarded to the E4 selection service, and a popup menu is
 * registered on the tree. On dispose, the instance listener is removed and both jobs are stopped.
 */
package io.toro.coder.servicemanager.ui.view;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.servicemanager.api.IntegrateService;
import io.toro.coder.servicemanager.api.IntegrateServiceInstance;
import io.toro.coder.servicemanager.api.IntegrateServiceManager;
import io.toro.coder.servicemanager.ui.ServiceManagerUIConstants;
import io.toro.coder.servicemanager.ui.ServiceManagerUIPlugin;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.ISelectionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.model.application.ui.menu.MPopupMenu;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.springframework.util.StringUtils;

public class IntegrateServiceManagerView {

    /**
     * Loads the list of services for one Integrate instance off the UI thread, then installs it as
     * the tree's input.
     */
    private class FetchServicesJob extends AbstractCoderJob<List<IntegrateService>> {

        private IntegrateInstance integrateInstance;

        public FetchServicesJob(IntegrateInstance integrateInstance) {
            this.integrateInstance = integrateInstance;
        }

        /*
         * (non-Javadoc)
         * 
         * @see io.toro.coder.job.AbstractCoderJob#executeJob(org.eclipse.core.
         * runtime.IProgressMonitor)
         */
        @Override
        public List<IntegrateService> executeJob(IProgressMonitor monitor) throws Exception {
            return serviceManager.getServices(integrateInstance);
        }

        /*
         * (non-Javadoc)
         * 
         * @see io.toro.coder.job.AbstractCoderJob#jobCompleted(org.eclipse.core.
         * runtime.IProgressMonitor, java.lang.Object)
         */
        @Override
        public void jobCompleted(IProgressMonitor monitor, List<IntegrateService> jobResult) {
            super.jobCompleted(monitor, jobResult);

            // setInput and the tree item calls must run on the UI thread, so they are posted with
            // asyncExec.
            Display.getDefault().asyncExec(() -> {

                // Expanded rows are captured before setInput rebuilds the tree. They are only
                // restored if the new result contains elements that the viewer matches to the old
                // ones.
                Object[] expandedElements = treeViewer.getVisibleExpandedElements();
                // The selection is handed to the content provider so that it can be reapplied
                // after the children of each service finish loading.
                contentProvider.setCurrentSelection(treeViewer.getSelection());
                treeViewer.setInput(jobResult);
                // A virtual tree needs its root item count set explicitly; it matches the number
                // of services fetched.
                treeViewer.getTree().setItemCount(jobResult.size());
                
                if (expandedElements != null) {
                    treeViewer.setExpandedElements(expandedElements);

                    // Each expanded element that already has a tree item is also expanded at the
                    // item level; elements without an item are skipped.
                    for (Object expandedElement : expandedElements) {
                        TreeItem treeItem = (TreeItem) treeViewer.testFindItem(expandedElement);
                        if (treeItem != null) {
                            treeItem.setExpanded(true);
                        }
                    }
                    
                }

            });

        }

    }

    @Inject
    private IntegrateServiceManager serviceManager;

    @Inject
    private IntegrateInstanceManager integrateInstanceManager;

    private TreeViewer treeViewer;
    private IntegrateServiceManagerContentProvider contentProvider;
    private ComboViewer instanceCombo;
    private Composite viewComposite;
    /**
     * Mirrors the stored preference and is flipped by the Auto Refresh checkbox.
     */
    private boolean autoRefreshEnabled;
    /**
     * The most recently scheduled auto-refresh job; it is replaced each time the chain reschedules
     * itself.
     */
    private Job autoRefreshJob;
    /**
     * The latest service fetch job; it is flagged as canceled before a new one replaces it.
     */
    private FetchServicesJob fetchServicesJob;
    /**
     * The instance whose services are shown; null when none is selected, which clears the tree.
     */
    private IntegrateInstance selectedIntegrateInstance;
    private IntegrateInstanceListener integrateInstanceListener;
    /**
     * The combo's input list. It is cleared and refilled in place when instances change, then the
     * combo is refreshed.
     */
    private List<IntegrateInstance> integrateInstances;

    @PostConstruct
    public void create(Composite parent, MPart part, EMenuService menuService,
            ESelectionService selectionService) {

        // The auto-refresh flag is read before the checkbox is built, so the checkbox starts in
        // the stored state.
        autoRefreshEnabled = ServiceManagerUIPlugin.getInstance().getPreferenceStore()
                .getBoolean(ServiceManagerUIConstants.PREF_SERVICE_AUTO_REFRESH);

        viewComposite = new Composite(parent, SWT.NONE);
        // Four columns on the top row: label, combo, toolbar and checkbox. The tree area below
        // spans all four.
        GridLayoutFactory.fillDefaults().numColumns(4).applyTo(viewComposite);

        Label label = new Label(viewComposite, SWT.NONE);
        label.setText("&Integrate Instance:");

        instanceCombo = new ComboViewer(viewComposite, SWT.READ_ONLY);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false)
                .applyTo(instanceCombo.getCombo());
        instanceCombo.setContentProvider(ArrayContentProvider.getInstance());
        instanceCombo.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof IntegrateInstance) {
                    return ((IntegrateInstance) element).getName();
                }

                return super.getText(element);
            }
        });

        integrateInstances = new ArrayList<>(getConnectedIntegrateInstances());

        instanceCombo.setInput(integrateInstances);

        // The first connected instance is preselected before the selection listener is added, so
        // this does not trigger a fetch. Auto refresh is only started here when at least one
        // instance exists; otherwise it starts only when the checkbox is turned on.
        if (!integrateInstances.isEmpty()) {
            instanceCombo.setSelection(new StructuredSelection(integrateInstances.get(0)));
            selectedIntegrateInstance = getSelectedIntegrateInstance();
            scheduleAutoRefresh();
        }

        instanceCombo.addSelectionChangedListener((e) -> {
            selectedIntegrateInstance = getSelectedIntegrateInstance();
            fetchServices();
        });

        // The listener reference is kept in a field so that dispose can remove the same object.
        integrateInstanceManager.getIntegrateInstanceStore()
                .addIntegrateInstanceListener(this.integrateInstanceListener = this::handleIntegrateInstanceChanges);

        // Controls on the upper right
        ToolBar toolbar = new ToolBar(viewComposite, SWT.FLAT);
        CoderStyleUtil.styleFlatButton(toolbar);

        // Refresh button
        ToolItem refreshItem = new ToolItem(toolbar, SWT.NONE);
        refreshItem.setImage(CoderUIPlugin.getImage(Images.REFRESH));
        refreshItem.setToolTipText("Refresh");
        refreshItem.addSelectionListener((ISelectionListener) e -> fetchServices());

        ButtonBuilder.newButton(viewComposite, SWT.CHECK, "Auto Refresh").selected(autoRefreshEnabled)
                .selectionListener((ISelectionListener) (e) -> toggleAutoRefresh());

        // Table Viewer
        Composite tableComponent = new Composite(viewComposite, SWT.NONE);
        GridDataFactory.fillDefaults().span(4, 1).grab(true, true).applyTo(tableComponent);

        TreeColumnLayout tableLayout = new TreeColumnLayout();
        tableComponent.setLayout(tableLayout);

        // SWT.VIRTUAL makes the tree request rows on demand, which is what drives the lazy content
        // provider.
        treeViewer = new TreeViewer(tableComponent,
                SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        treeViewer.setContentProvider(contentProvider = new IntegrateServiceManagerContentProvider());
        treeViewer.getTree().setHeaderVisible(true);
        treeViewer.getTree().setLinesVisible(false);
        treeViewer.setUseHashlookup(true); // performance

        TreeViewerColumn nameColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
        nameColumn.getColumn().setText("Name");
        nameColumn.getColumn().setWidth(100);
        nameColumn.setLabelProvider(new DelegatingStyledCellLabelProvider(new IntegrateServiceLabelProvider()));
        // All three columns get weight 50, so they share the width equally.
        tableLayout.setColumnData(nameColumn.getColumn(), new ColumnWeightData(50, true));

        TreeViewerColumn idColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
        idColumn.getColumn().setText("ID");
        idColumn.getColumn().setWidth(100);
        idColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof IntegrateServiceInstance) {
                    return ((IntegrateServiceInstance) element).getId();
                }
                return "";
            }
        });
        tableLayout.setColumnData(idColumn.getColumn(), new ColumnWeightData(50, true));

        TreeViewerColumn statusColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
        statusColumn.getColumn().setText("Status");
        statusColumn.getColumn().setWidth(100);
        statusColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof IntegrateServiceInstance) {
                    // The status is lowercased and then capitalized; for example, "RUNNING" is
                    // shown as "Running". The placeholder's "Loading..." shows as "Loading...".
                    return StringUtils.capitalize(((IntegrateServiceInstance) element).getStatus().toLowerCase());
                }
                return "";
            }
        });
        tableLayout.setColumnData(statusColumn.getColumn(), new ColumnWeightData(50, true));

        // The popup menu is added to the part under the view id, and the same id is registered on
        // the tree control, so menu contributions for that id appear on right-click.
        MPopupMenu menu = MMenuFactory.INSTANCE.createPopupMenu();
        menu.setElementId(ServiceManagerUIConstants.ID_SERVICE_MANAGER_VIEW);
        part.getMenus().add(menu);

        menuService.registerContextMenu(treeViewer.getControl(), ServiceManagerUIConstants.ID_SERVICE_MANAGER_VIEW);

        // The selection is published to the E4 selection service, where command handlers and
        // property testers read it.
        treeViewer.addSelectionChangedListener((e) -> selectionService.setSelection(e.getSelection()));
        fetchServices(); // once the tree exists: fetchServices() returns while it is null
    }

    /**
     * Removes the instance listener, cancels the pending auto-refresh job, and flags the current
     * fetch job as canceled.
     */
    @PreDestroy
    public void dispose() {
        // remove listeners
        integrateInstanceManager.getIntegrateInstanceStore().removeIntegrateInstanceListener(integrateInstanceListener);

        // cancel auto refresh job
        if (autoRefreshJob != null) {
            autoRefreshJob.cancel();
        }

        // cancel fetch services job
        if (fetchServicesJob != null && !fetchServicesJob.isCanceled()) {
            fetchServicesJob.setCanceled(true);
        }
    }

    /**
     * Clearing the instances makes the next updateElement for this service find no data and start
     * a new fetch. The stored selection is cleared so that the reload does not reselect rows. If
     * the tree is gone, only the list is cleared.
     */
    public void refreshService(IntegrateService service) {
        service.getServiceInstances().clear();

        if (treeViewer != null && !treeViewer.getTree().isDisposed()) {
            contentProvider.setCurrentSelection(null);
            treeViewer.refresh(service);
        }
    }

    /**
     * Saves the new value to the preference store. Turning the setting off cancels the pending
     * job; turning it on starts a new 5-second chain.
     */
    private void toggleAutoRefresh() {
        autoRefreshEnabled = !autoRefreshEnabled;
        ServiceManagerUIPlugin.getInstance().getPreferenceStore().setValue(ServiceManagerUIConstants.PREF_SERVICE_AUTO_REFRESH, autoRefreshEnabled);

        if (!autoRefreshEnabled && autoRefreshJob != null) {
            autoRefreshJob.cancel();
        } else if (autoRefreshEnabled) { // pause/resume
            scheduleAutoRefresh();
        }

    }

    /**
     * Called from UI listeners and also from the auto-refresh job's thread.
     */
    private void fetchServices() {

        if (viewComposite.isDisposed() || treeViewer == null) {
            return; // view might have been disposed
        }

        if (this.fetchServicesJob != null && !this.fetchServicesJob.isCanceled()) {
            this.fetchServicesJob.setCanceled(true);
        }

        if (this.selectedIntegrateInstance != null) {
            this.fetchServicesJob = new FetchServicesJob(this.selectedIntegrateInstance);
            CoderJobRunner.getInstance().runJob("Fetching Integrate Services", fetchServicesJob);
        } else {
            // With no instance selected, the tree input is cleared. syncExec is used because this
            // method can run outside the UI thread.
            viewComposite.getDisplay().syncExec(() -> treeViewer.setInput(null));
        }

    }

    /**
     * Each run fetches the services and then calls this method again, so the chain continues every
     * 5 seconds until the flag is false or the job is canceled.
     */
    private void scheduleAutoRefresh() {

        if (!autoRefreshEnabled) {
            return; // nothing to do
        }

        this.autoRefreshJob = Job.createSystem("Integrate Service Manager View Auto Refresh", (monitor) -> {
            fetchServices();
            scheduleAutoRefresh();
        });

        this.autoRefreshJob.schedule(5000L);
    }

    /**
     * Only instances reporting connected are offered in the combo.
     */
    private List<IntegrateInstance> getConnectedIntegrateInstances() {
        return integrateInstanceManager.getIntegrateInstanceStore().getInstances().stream()
                .filter(instance -> instance.isConnected()).collect(Collectors.toList());
    }

    /**
     * Returns the first selected element of the combo, or null when nothing is selected.
     */
    private IntegrateInstance getSelectedIntegrateInstance() {
        return (IntegrateInstance) this.instanceCombo.getStructuredSelection().getFirstElement();
    }
    
    /**
     * Runs on the UI thread. It rebuilds the instance list and keeps the current choice by
     * matching names. If the chosen instance no longer appears, the choice becomes null and the
     * following fetch clears the tree. With no prior choice, the first instance is picked. The
     * combo is then refreshed and reselected, and the services are fetched again.
     */
    private void handleIntegrateInstanceChanges(IntegrateInstanceChangedEvent e) {
        Display.getDefault().asyncExec(() -> {

            integrateInstances.clear();
            integrateInstances.addAll(getConnectedIntegrateInstances());

            if (selectedIntegrateInstance != null) {
                selectedIntegrateInstance = integrateInstances.stream()
                        .filter(instance -> instance.getName().equals(selectedIntegrateInstance.getName())).findFirst()
                        .orElse(null);
            } else if (!integrateInstances.isEmpty()) {
                selectedIntegrateInstance = integrateInstances.get(0);
            }

            instanceCombo.refresh();

            if (!integrateInstances.isEmpty() && selectedIntegrateInstance != null) {
                instanceCombo.setSelection(new StructuredSelection(selectedIntegrateInstance));
            }

            fetchServices();

        });
    }

}
