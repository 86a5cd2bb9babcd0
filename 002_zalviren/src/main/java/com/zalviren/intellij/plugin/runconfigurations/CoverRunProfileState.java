/*
 * Starts test generation for a Cover run configuration. execute builds a WriteTestsTask for the
 * configuration and its project, with a factory that opens a GenerationToolWindow, passing false
 * as its last argument. It then hands the task to the progress manager and returns null instead of
 * an ExecutionResult.
 */
package com.zalviren.intellij.plugin.runconfigurations;

import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.intellij.plugin.toolWindow.GenerationToolWindow;
import com.zalviren.intellij.plugin.writetests.WriteTestsTask;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.progress.ProgressManager;

import javax.annotation.Nullable;

/** Implements a config of the run state for the Write Tests IntelliJ plugin. */
public final class CoverRunProfileState implements RunProfileState {
  private final CoverRunConfiguration runConfiguration;

  public CoverRunProfileState(CoverRunConfiguration runConfiguration, AnalyticsSink sink) {
    this.runConfiguration = runConfiguration;
  }

  @Nullable
  @Override
  public final ExecutionResult execute(Executor executor, ProgramRunner<?> runner) {
    ProgressManager progressManager = ProgressManager.getInstance();

    WriteTestsTask task =
        new WriteTestsTask(
            null,
            null,
            false,
            runConfiguration,
            null,
            (owner, reportManager, telemetryService) ->
                new GenerationToolWindow(owner, reportManager, telemetryService, false),
            null,
            null,
            runConfiguration.getProject(),
            null
        );

    // Null is returned whatever the task's outcome, so the runner receives no ExecutionResult from
    // this state.
    progressManager.run(task);

    return null;
  }
}
