package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractCoderJob<T> implements CoderJob<T> {

    private volatile boolean canceled;

    @Override
    public void jobCompleted(IProgressMonitor monitor, T jobResult) {
        // nothing by default
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

}
