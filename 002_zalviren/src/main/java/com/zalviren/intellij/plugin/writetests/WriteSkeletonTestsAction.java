/*
 * Concrete write-tests action whose isSkeleton returns true, a flag the base passes to the
 * generation task and to its GenerationToolWindow. Its constructor also relabels the action.
 */
package com.zalviren.intellij.plugin.writetests;

import com.zalviren.intellij.plugin.messages.Messages2;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbAware;

/**
 * Variant of {@link WriteRegularTestsAction} that writes skeleton tests.
 */
public class WriteSkeletonTestsAction extends BaseWriteTestsAction implements DumbAware {
    public WriteSkeletonTestsAction() {
        this(ProgressManager.getInstance());
    }

    public WriteSkeletonTestsAction(ProgressManager progressManager) {
        super(progressManager);
        final Presentation templatePresentation = getTemplatePresentation();
        // Set on the template presentation once at construction, so the label applies wherever the
        // platform derives a presentation from that template.
        templatePresentation.setText(Messages2.skeletonActionText);
    }

    @Override
    final protected boolean isSkeleton() {
        return true;
    }
}
