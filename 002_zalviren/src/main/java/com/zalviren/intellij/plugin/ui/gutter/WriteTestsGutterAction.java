/*
 * Gutter action that starts test generation for one JvmTarget. actionPerformed builds a
 * WriteTestsTask for the target and runs it through the ProgressManager, unless the supplied check
 * reports that a generation is already running. update sets a generic label at once and hands the
 * specific label to PresentationTextUpdater on a pooled thread. The result handler factory is
 * passed through unchanged, so each task can build its own listener.
 */
package com.zalviren.intellij.plugin.ui.gutter;

import com.zalviren.cover.events.GenerationContext;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.report.TestGenerationReportManager;
import com.zalviren.intellij.plugin.core.JvmTarget;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.runconfigurations.CoverRunConfiguration;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.zalviren.intellij.plugin.writetests.WriteTestsTask;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.commons.lang3.function.TriFunction;
import org.jetbrains.annotations.NotNull;

public final class WriteTestsGutterAction extends AnAction {

  private final JvmTarget testTarget;
  private final ProgressManager progressManager;
  /**
   * Null when created by TestabilityMarkerProvider, and handed to the task unchanged.
   */
  @Nullable private final GenerationContext context;
  /**
   * Queried on each click. TestabilityMarkerProvider supplies WriteTestsTaskTracker's isRunning
   * here.
   */
  private final Supplier<Boolean> generationRunning;
  private final TriFunction<
          CoverRunConfiguration,
          TestGenerationReportManager,
          TelemetryService,
          TestGenerationListener>
      resultHandlerFactory;
  /**
   * Captured at construction and used by update to schedule label work on a pooled thread.
   */
  private Application application;

  public WriteTestsGutterAction(
      final JvmTarget testTarget,
      final ProgressManager progressManager,
      @Nullable final GenerationContext context,
      final Supplier<Boolean> generationRunning,
      final TriFunction<
              CoverRunConfiguration,
              TestGenerationReportManager,
              TelemetryService,
              TestGenerationListener>
          resultHandlerFactory) {
    this.testTarget = testTarget;
    this.progressManager = progressManager;
    this.context = context;
    this.generationRunning = generationRunning;
    this.resultHandlerFactory = resultHandlerFactory;
    application = ApplicationManager.getApplication();
  }

  @Override
  public final void actionPerformed(@NotNull AnActionEvent event) {
    // The run tests action must only be triggered when there isn't another
    // generation action running
    if (generationRunning.get()) {
      // Returning early queues no task and gives the user no feedback.
      return;
    }

    // The second argument is a callback that repeats this action with the same event. How it and
    // the null and false arguments are used is decided inside WriteTestsTask.
    WriteTestsTask task =
        new WriteTestsTask(
            event,
            () -> actionPerformed(event),
            false,
            null,
            testTarget,
            resultHandlerFactory,
            context,
            null,
            event.getProject(),
            null);

    progressManager.run(task);
  }

  @Override
  public final void update(@NotNull AnActionEvent event) {
    // Set synchronously, so the entry has a label before the pooled thread finishes.
    event.getPresentation().setText(Messages2.WRITE_TESTS);
    application.executeOnPooledThread(new PresentationTextUpdater(testTarget, event));
  }
}
