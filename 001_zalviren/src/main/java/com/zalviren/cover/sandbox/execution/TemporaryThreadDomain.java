package com.zalviren.cover.sandbox.execution;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A "value" class that ensures that the thread is returned to its previous 
 * state when the class is closed, even upon abnormal exit from try-with-
 * resources.
 */
public class TemporaryThreadDomain implements Closeable {

    private AtomicReference<ThreadDomain> groupDomain;
    private boolean cleanUpUserCreatedFilesWhenClosing = false;

    /**
     * Saves the current reference and installs a fresh one, so the saved reference (possibly the
     * shared default) is never mutated. Instances must be closed in reverse order of creation,
     * since each close restores exactly what was saved here.
     */
    TemporaryThreadDomain(ThreadDomain domain) {
        this.groupDomain = ExecutionContext.domainPerThread.get();
        ExecutionContext.domainPerThread.set(new AtomicReference<>(domain));
    }

    public TemporaryThreadDomain setCleanUpUserCreatedFilesWhenClosing(){
        this.cleanUpUserCreatedFilesWhenClosing=true;
        return this;
    }

    public void close() {
        if (cleanUpUserCreatedFilesWhenClosing) {
            // Remove any files that user code created, running in the
            // default thread domain while doing so.
            ExecutionContext.domainPerThread.set(ExecutionContext.DEFAULT_THREAD_DOMAIN);

            UserCodeSecurityManager.INSTANCE.deleteUserCreatedFiles();
        }
        ExecutionContext.domainPerThread.set(groupDomain);
    }
}
