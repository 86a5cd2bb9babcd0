/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.progress.ProgressManager (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;

/** Runs tasks with a progress indicator: modal tasks at once, background tasks on a pooled thread. */
public class ProgressManager {
  private static final ProgressManager INSTANCE = new ProgressManager();
  private static final ThreadLocal<ProgressIndicator> CURRENT = new ThreadLocal<>();

  public static ProgressManager getInstance() {
    return INSTANCE;
  }

  public static void checkCanceled() {
    ProgressIndicator i = CURRENT.get();
    if (i != null) {
      i.checkCanceled();
    }
  }

  public ProgressIndicator getProgressIndicator() {
    return CURRENT.get();
  }

  /** Runs the task; a modal one before returning, a background one on a pooled thread. */
  public void run(Task task) {
    if (task.isModal()) {
      runTask(task, new EmptyProgressIndicator());
    } else {
      ApplicationManager.getApplication().executeOnPooledThread(() -> runTask(task, new EmptyProgressIndicator()));
    }
  }

  public <T, E extends Exception> T run(Task.WithResult<T, E> task) throws E {
    runTask(task, new EmptyProgressIndicator());
    return task.getResult();
  }

  public void runProcessWithProgressAsynchronously(Task.Backgroundable task, ProgressIndicator indicator) {
    ApplicationManager.getApplication().executeOnPooledThread(() -> runTask(task, indicator));
  }

  public <T> T runProcess(Computable<T> process, ProgressIndicator indicator) {
    ProgressIndicator old = CURRENT.get();
    CURRENT.set(indicator);
    try {
      return process.compute();
    } finally {
      CURRENT.set(old);
    }
  }

  private static void runTask(Task task, ProgressIndicator indicator) {
    ProgressIndicator old = CURRENT.get();
    CURRENT.set(indicator);
    Throwable error = null;
    try {
      task.run(indicator);
    } catch (Throwable t) {
      error = t;
    } finally {
      CURRENT.set(old);
    }
    final Throwable failure = error;
    Runnable finish = () -> {
      if (failure instanceof ProcessCanceledException || indicator.isCanceled()) {
        task.onCancel();
      } else if (failure != null) {
        task.onThrowable(failure);
      } else {
        task.onSuccess();
      }
      task.onFinished();
    };
    if (task.isModal()) {
      finish.run();
    } else {
      ApplicationManager.getApplication().invokeLater(finish);
    }
  }
}
