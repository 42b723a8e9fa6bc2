package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;

public interface CoderJob<T> {

    T executeJob(IProgressMonitor monitor) throws Exception;

    /**
     * Called with the result of {@link #executeJob(IProgressMonitor)}, unless the job was canceled.
     */
    void jobCompleted(IProgressMonitor monitor, T jobResult);

    boolean isCanceled();

    void setCanceled(boolean canceled);

}
