/*
 * Runs computations for one project under IDE locks. Reads run as plain read actions. Writes run
 * as a write action wrapped in a command for the project, and always execute on the dispatch
 * thread.
 */
package com.zalviren.intellij.plugin.threading;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;

/**
 * Simple wrapper for running operations in a specific project.
 *
 */
public final class ProjectRunner {

  private final Application application = ApplicationManager.getApplication();
  private final CommandProcessor commandProcessor = CommandProcessor.getInstance();
  private final Project project;

  public ProjectRunner(Project project) {
    this.project = project;
  }

  public final <T> T readAction(Computable<T> computable) {
    return application.runReadAction(computable);
  }

  public final <T> T computeInCommand(Computable<T> computable) {
    ResultHolder<T> resultHolder = new ResultHolder<>();
    Runnable commandCallable =
        () -> {
          // The result is written inside the write action and read after runWriteInCommand
          // returns, which works because that call waits for the command in both branches.
          resultHolder.value = computable.compute();
        };
    runWriteInCommand(commandCallable);
    return resultHolder.value;
  }

  public final void runWriteInCommand(Runnable writeAction) {
    Runnable command = () -> commandProcessor.executeCommand(project, () -> application.runWriteAction(writeAction), null, null);
    // Either branch finishes the command before returning, so callers can use its effects right
    // afterwards.
    if (application.isDispatchThread()) {
      command.run();
    } else {
      application.invokeAndWait(command);
    }
  }
}
