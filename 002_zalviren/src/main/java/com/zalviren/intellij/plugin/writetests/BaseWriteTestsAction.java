/*
 * Base for the IDE actions that generate tests. actionPerformed hands a WriteTestsTask to the
 * injected ProgressManager, passing the event, the subclass's isSkeleton flag, an optional JVM
 * target and a factory for the result listener. update decides visibility and icon. In the main
 * menu the action is always shown without an icon; elsewhere it gets the testable icon and is
 * shown by whether the selected files lie in a source root. When that cannot be decided, update
 * falls back to ActionVisibilityUpdater. Subclasses supply isSkeleton and may override
 * getTestContext.
 */
package com.zalviren.intellij.plugin.writetests;

import com.zalviren.cover.events.GenerationContext;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.report.TestGenerationReportManager;
import com.zalviren.intellij.plugin.core.JvmTarget;
import com.zalviren.intellij.plugin.core.PsiElementResolver;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.zalviren.intellij.plugin.toolWindow.GenerationToolWindow;
import com.zalviren.intellij.plugin.ui.gutter.GutterIcons;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.util.ui.StartupUiUtil;

import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.commons.lang3.function.TriFunction;

/**
 * Base class of the actions that write tests.
 */
public abstract class BaseWriteTestsAction extends AnAction implements DumbAware {
    /**
     * Supplied through the constructor; the public no-argument constructors of both subclasses
     * pass ProgressManager.getInstance().
     */
    private final ProgressManager progressManager;
    private final GenerationContext generator = null;

    private static final GutterIcons gutterIcons = new GutterIcons(StartupUiUtil::isUnderDarcula);
    /**
     * Given to each WriteTestsTask so it can build the listener for generation results from its
     * run configuration, report manager and telemetry.
     */
    private final
    TriFunction<CoverRunConfiguration, TestGenerationReportManager, TelemetryService, TestGenerationListener> resultHandlerFactory;

    protected abstract boolean isSkeleton();

    @Nullable
    protected JvmTarget getTestContext() {
        return null;
    }

    public BaseWriteTestsAction(ProgressManager progressManager) {
        this.progressManager = progressManager;
        // The method reference captures this, so the listener it creates reads the subclass's
        // isSkeleton.
        resultHandlerFactory = this::createResultHandler;
    }

    public void actionPerformed(AnActionEvent event) {
        // The task also gets a callback that runs this action again with the same event.
        progressManager.run(new WriteTestsTask(
                event, () -> this.actionPerformed(event),
                isSkeleton(), null, getTestContext(),
                resultHandlerFactory, generator, null, event.getProject(), null));
    }

    private TestGenerationListener createResultHandler(CoverRunConfiguration runConfiguration,
                                                       TestGenerationReportManager reportManager,
                                                       TelemetryService telemetryService) {
        // The tool window serves as the listener and is told whether skeleton tests are being
        // written.
        return new GenerationToolWindow(runConfiguration, reportManager, telemetryService, isSkeleton());
    }

    /**
     * Updates the icon and visibility of the action for the current context.
     */
    public void update(AnActionEvent e) {
        final Presentation presentation = e.getPresentation();
        // In the main menu the action is always visible, without an icon.
        if ("MainMenu".equals(e.getPlace())) {
            presentation.setIcon(null);
            presentation.setVisible(true);
            return;
        }

        // The icon is set before visibility is decided, so it remains even when the action ends up
        // hidden.
        presentation.setIcon(gutterIcons.testableIcon());

        // Three outcomes: true or false decide visibility directly; empty means undecided and
        // defers to ActionVisibilityUpdater. The cast lets the lambda be invoked in place.
        final Optional<Boolean> visibleBySourceRoot = ((Supplier<Optional<Boolean>>) () -> {
            final Project project = e.getProject();
            if (project == null) {
                return Optional.of(false);
            }
            final PsiElement[] psiElementArray = e.getData(LangDataKeys.PSI_ELEMENT_ARRAY);
            if (psiElementArray != null) {
                // Order matters: the first element in a source root returns true, and the first
                // element without a file item returns empty. For example, [in root, no file] gives
                // true, [no file, in root] gives empty, and all outside gives false.
                for (PsiElement psiElement : psiElementArray) {
                    Optional<PsiFileSystemItem> psiAnyFileItem = findFileSystemItem(psiElement);
                    if (!psiAnyFileItem.isPresent()) {
                        return Optional.empty();
                    }
                    if (PsiElementResolver.isInSourceRoot(psiAnyFileItem.get())) {
                        return Optional.of(true);
                    }
                }
                return Optional.of(false);
            }
            // The element's own file or directory comes first, then the event's PSI_FILE.
            final PsiFileSystemItem fileOrDirectory = findFileSystemItem(e.getData(CommonDataKeys.PSI_ELEMENT)).orElse(e.getData(CommonDataKeys.PSI_FILE));
            if (fileOrDirectory == null) {
                return Optional.empty();
            }
            return Optional.of(PsiElementResolver.isInSourceRoot(fileOrDirectory));
        }).get();

        if (!visibleBySourceRoot.isPresent()) {
            new ActionVisibilityUpdater(e).run();
        } else {
            presentation.setVisible(visibleBySourceRoot.get());
        }
    }

    private static Optional<PsiFileSystemItem> findFileSystemItem(@Nullable PsiElement psi) {
        // Files and directories are returned as they are, other elements as their containing file.
        // A null element, an invalid one, or one without a containing file gives empty.
        if (psi == null) {
            return Optional.empty();
        }
        if (psi instanceof PsiFileSystemItem) {
            return Optional.of((PsiFileSystemItem) psi);
        }
        try {
          return Optional.ofNullable(psi.getContainingFile());
        } catch (PsiInvalidElementAccessException e) {
          return Optional.empty();
        }
    }
}
