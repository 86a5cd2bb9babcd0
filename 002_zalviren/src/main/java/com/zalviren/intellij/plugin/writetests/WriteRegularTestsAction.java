/*
 * Concrete write-tests action with isSkeleton returning false. Its public constructor uses the
 * shared ProgressManager instance, and all other behaviour comes from BaseWriteTestsAction.
 */
package com.zalviren.intellij.plugin.writetests;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbAware;

/**
 * Just write the tests
 */
public class WriteRegularTestsAction extends BaseWriteTestsAction implements DumbAware {
    public WriteRegularTestsAction() {
        this(ProgressManager.getInstance());
    }

    private WriteRegularTestsAction(ProgressManager progressManager) {
        super(progressManager);
    }

    @Override
    final protected boolean isSkeleton() {
        return false;
    }
}
