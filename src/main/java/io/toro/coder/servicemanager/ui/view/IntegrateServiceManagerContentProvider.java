/*
 * Lazy content provider for the virtual service tree. The root input is a list of services, copied
 * into a cache and read by index. A service's instances are loaded on demand by a background job.
 * Until they arrive, a shared "Loading..." placeholder row is shown. When the job completes, the
 * service's own instance list is refilled and its rows are replaced on the UI thread, after which
 * the selection the view stored is restored. Every job started is kept in a set so that dispose
 * can cancel them.
 */
package io.toro.coder.servicemanager.ui.view;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.servicemanager.api.IntegrateService;
import io.toro.coder.servicemanager.api.IntegrateServiceInstance;
import io.toro.coder.servicemanager.api.IntegrateServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

class IntegrateServiceManagerContentProvider implements ILazyTreeContentProvider {

    /**
     * Loads the instances of one service off the UI thread, then writes them both into the service
     * object and into the viewer.
     */
    private class FetchServiceInstancesJob extends AbstractCoderJob<List<IntegrateServiceInstance>> {

        private IntegrateService service;

        public FetchServiceInstancesJob(IntegrateService service) {
            this.service = service;
        }

        @Override
        public List<IntegrateServiceInstance> executeJob(IProgressMonitor monitor) throws Exception {
            return serviceManager.getServiceInstances(service);
        }

        @Override
        public void jobCompleted(IProgressMonitor monitor, List<IntegrateServiceInstance> jobResult) {
            super.jobCompleted(monitor, jobResult);

            // Viewer and model updates run on the UI thread. The service's own list is refilled
            // first, so later updateElement calls for indexes below its size read from it instead
            // of starting another fetch.
            Display.getDefault().asyncExec(() -> {

                service.getServiceInstances().clear();
                service.getServiceInstances().addAll(jobResult);

                // The child count is set before the rows are replaced, which overwrites the single
                // loading row. For example, three instances give a count of 3 and replacements at
                // indexes 0, 1 and 2. An empty result gives a count of 0, which removes the
                // placeholder.
                treeViewer.setChildCount(service, jobResult.size());

                int index = 0;

                for (IntegrateServiceInstance serviceInstance : jobResult) {
                    treeViewer.replace(service, index++, serviceInstance);
                }

                // Reselect
                if (currentSelection != null) {
                    treeViewer.setSelection(currentSelection);
                }

            });

        }

    }

    private TreeViewer treeViewer;
    private IntegrateServiceManager serviceManager;
    private List<IntegrateService> cachedServices;
    /**
     * One placeholder row is reused for every service whose instances are still loading; only its
     * status is set.
     */
    private final IntegrateServiceInstance loadingServiceInstance;
    /**
     * Concurrent set of the instance-fetch jobs started here, so that dispose can flag them as
     * canceled.
     */
    private Set<CoderJob<?>> runningJobs = ConcurrentHashMap.newKeySet();
    private ISelection currentSelection;

    public IntegrateServiceManagerContentProvider() {
        this.cachedServices = new ArrayList<>();
        this.serviceManager = CoderServiceUtil.getBundleService(IntegrateServiceManager.class);

        loadingServiceInstance = new IntegrateServiceInstance();
        loadingServiceInstance.setStatus("Loading...");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

        // The viewer is kept for the later replace and setChildCount calls. A non-null input must
        // be a List of IntegrateService and is copied into the cache; a null input leaves the
        // cache empty.
        this.treeViewer = (TreeViewer) viewer;

        this.cachedServices.clear();

        if (newInput != null) {
            cachedServices.addAll((List<IntegrateService>) newInput);
        }

    }

    /**
     * The virtual tree calls this for each row it needs to show. The parent is either a service or
     * the root input list.
     */
    @Override
    public void updateElement(Object parent, int index) {

        if (parent instanceof IntegrateService) {

            IntegrateService service = (IntegrateService) parent;

            // When no instances are known for this index, a fetch is started. Only index 0 also
            // shows the loading row. Each such call starts a new job, so repeated calls before the
            // first result arrives fetch again.
            if (index >= service.getServiceInstances().size()) {

                if (index == 0) {
                    treeViewer.setChildCount(parent, 1);
                    treeViewer.replace(parent, index, loadingServiceInstance);
                }

                fetchServiceInstances(service);
            } else {
                treeViewer.replace(service, index, service.getServiceInstances().get(index));
            }

        } else if (parent instanceof List<?>) {

            // For a root row the index picks the service from the cache. setHasChildren gives each
            // service an expand arrow before its instances are known.
            IntegrateService service = cachedServices.get(index);

            treeViewer.replace(parent, index, service);
            treeViewer.setHasChildren(service, true);
            treeViewer.setChildCount(cachedServices, cachedServices.size());

        }

    }

    /**
     * Child counts are pushed directly by updateElement and by the fetch job rather than computed
     * here.
     */
    @Override
    public void updateChildCount(Object element, int currentChildCount) {

    }

    @Override
    public Object getParent(Object element) {

        // An instance's parent is its owning service. Services and other elements return null,
        // which makes them root rows.
        if (element instanceof IntegrateServiceInstance) {
            return ((IntegrateServiceInstance) element).getService();
        }

        return null;
    }

    @Override
    public void dispose() {
        // Flags every job started by this provider as canceled.
        runningJobs.forEach(job -> job.setCanceled(true));
    }

    /**
     * Selection to restore once the instances of a service have been loaded; null disables the
     * restore.
     */
    public void setCurrentSelection(ISelection currentSelection) {
        this.currentSelection = currentSelection;
    }

    private void fetchServiceInstances(IntegrateService service) {

        FetchServiceInstancesJob job = new FetchServiceInstancesJob(service);

        runningJobs.add(job);

        CoderJobRunner.getInstance().runJob("Fetching Integrate service instances for " + service.getName(), job);

    }

}
