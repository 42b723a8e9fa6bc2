package io.toro.coder.job;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.FrameworkUtil;

public final class CoderJobRunner {

    private static final CoderJobRunner INSTANCE = new CoderJobRunner();

    private CoderJobRunner() {
    }

    public static CoderJobRunner getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the job in an Eclipse {@link Job}. A job that throws ends with an error status.
     */
    public <T> void runJob(String name, CoderJob<T> job) {
        Job.create(name, monitor -> {
            try {
                T result = job.executeJob(monitor);
                if (!job.isCanceled()) {
                    job.jobCompleted(monitor, result);
                }
                return Status.OK_STATUS;
            } catch (Exception e) {
                return new Status(IStatus.ERROR, FrameworkUtil.getBundle(CoderJobRunner.class).getSymbolicName(),
                        name + " failed", e);
            }
        }).schedule();
    }

}
