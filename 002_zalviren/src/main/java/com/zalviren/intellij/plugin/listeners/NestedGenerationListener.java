/*
 * Inserts generated tests one analysis result at a time, counting results still in progress. Each
 * result raises the count, sets the creating phase, and locates its target file. If no file is
 * found, an error is notified; otherwise an InsertTestReporter inserts and reports. Both paths
 * lower the count, and when it reaches zero the idle callback runs if one is set. All three
 * methods synchronize on the instance, so results never overlap.
 */
package com.zalviren.intellij.plugin.listeners;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analysis.result.AnalyzerResult;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.logging.LogAppenders;
import com.zalviren.cover.logging.Phase;
import com.zalviren.intellij.plugin.insertion.InsertTestReporter;
import com.zalviren.intellij.plugin.insertion.PatchApplier;
import com.zalviren.intellij.plugin.insertion.TestFileLocator;
import com.zalviren.intellij.plugin.threading.ProjectRunner;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.Optional;

/** Test generation listener that blocks on each generated test and triggers the insertion. */
public final class NestedGenerationListener implements TestGenerationListener {

  private final Project project;
  private final LogAppenders logAppenders;
  private Optional<Runnable> onIdle;
  private int pendingCount;

  public NestedGenerationListener(final Project project, final LogAppenders logAppenders) {
    this.project = project;
    this.logAppenders = logAppenders;
    onIdle = Optional.empty();
    pendingCount = 0;
  }

  @Override
  public synchronized final void onAnalysisResult(final AnalyzerResult testResult) {
    // Raised before any work so that the single decrement on either path in runGeneration balances
    // it.
    pendingCount += 1;
    GeneratorUtils.setPhase(Phase.CREATING_PHASE);
    runGeneration(testResult);
  }

  private synchronized void runGeneration(final AnalyzerResult testResult) {
    final TestFileLocator locator = new TestFileLocator(testResult, project);
    // With no target file there is nothing to insert, but the count must still drop so the idle
    // check can fire.
    if (!locator.targetFile.isPresent()) {
      locator.notifyError();
      pendingCount -= 1;
      onPendingCountChanged(pendingCount);
      return;
    }
    final PsiFile originalFile = locator.targetFile.get();
    final ProjectRunner projectRunner = new ProjectRunner(project);
    final PatchApplier patchApplier = new PatchApplier(project);
    final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);

    final InsertTestReporter reporter = new InsertTestReporter(
        testResult,
        project,
        originalFile,
        projectRunner,
        psiDocumentManager,
        patchApplier,
        logAppenders);
    reporter.insertAndReport();
    pendingCount -= 1;
    onPendingCountChanged(pendingCount);
  }

  private synchronized void onPendingCountChanged(final int newCount) {
    // Only an exact return to zero triggers the callback; while any result is still pending,
    // nothing runs.
    if (newCount == 0) {
      onIdle.ifPresent(Runnable::run);
    }
  }
}
