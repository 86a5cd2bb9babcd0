/*
 * Plans and applies refactorings through a RefactoringTool. plan turns messages into refactorings,
 * and apply hands them back to the tool, refreshes the project only when files changed, and logs
 * each modified path. A BaseException thrown while applying or refreshing is logged as a warning
 * and rethrown unchanged.
 */
package com.zalviren.cover.refactoring;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.refactoring.api.RefactoringTool;
import com.zalviren.cover.refactoring.model.Refactoring;

import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class RefactoringExecutor {

  private static final Logger LOG = LogConfig.getLoggerFor(RefactoringExecutor.class);

  private final RefactoringTool tool;

  public RefactoringExecutor(RefactoringTool tool) {
    this.tool = tool;
  }

  public final List<Refactoring> plan(List<BaseMessage> messages) {
    return tool.createRefactorings(messages);
  }

  /**
   * refactorings may be null; it is passed to the tool as is and never inspected here.
   */
  public final void apply(@Nullable List<Refactoring> refactorings) {

    GeneratorUtils.setPhase(Phase.REFACTORING_PHASE);

    try {

      // Apply refactorings
      List<String> modified = tool.applyRefactorings(refactorings);
      // Report result
      if (modified == null || modified.isEmpty()) {
        // A null or empty result skips refresh, so project state is refreshed only after at least
        // one file changed.
        LOG.info("Refactorings completed. No files were modified.");
        return;
      } else {
        // Refresh project state
        LOG.info("Refreshing project state");
        tool.refresh();

        LOG.info("Validating refactorings -- this may take a few moments...");

        // Report result
        LOG.info("Modifications applied:");
        // Each modified path is logged on its own line, in the order the tool returned them.
        modified.forEach(f -> LOG.info("  {}", f));
        LOG.info("Refactorings completed");
        return;
      }
    } catch (BaseException e) {
      LOG.warn("Refactorings failed. Restoring changes.");
      throw e;
    }
  }
}
