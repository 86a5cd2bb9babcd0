/*
 * Provides base classes for the plugin's IDE tasks, one backgroundable and one modal, that share a
 * single failure policy. Both override onThrowable and route the error to handleThrowable.
 * handleThrowable treats cancellation and interruption as a cancel, ignores errors caused by a
 * disposed project, and reports everything else through the task's ExceptionReporter.
 */
package com.zalviren.intellij.plugin.task;

import com.zalviren.cover.logging.LogConfig;
import com.zalviren.intellij.plugin.notifications.ExceptionReporter;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.serviceContainer.AlreadyDisposedException;

import java.util.concurrent.CancellationException;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public abstract class BackgroundTasks {
  private static final Logger logger = LogConfig.getLoggerFor(BackgroundTasks.class);

  /**
   * Builds its reporter itself from the project and a message, so each subclass only supplies the
   * text.
   */
  public abstract static class BackgroundTask extends Task.Backgroundable {
    private final ExceptionReporter exceptionHandler;

    public BackgroundTask(
        @Nullable Project project,
        @NlsContexts.ProgressTitle String title,
        String exceptionMessage,
        boolean cancellable) {
      super(project, title, cancellable);

      this.exceptionHandler = new ExceptionReporter(project, exceptionMessage);
    }

    @Override
    public void onThrowable(Throwable error) {
      handleThrowable(this, exceptionHandler, error);
    }
  }

  /**
   * Unlike BackgroundTask, this takes a ready-made reporter from the caller, as
   * ActivateLicenseTask does.
   */
  public abstract static class ModalTask extends Task.Modal {
    private final ExceptionReporter exceptionHandler;

    public ModalTask(
        @Nullable Project project,
        @NlsContexts.DialogTitle String title,
        boolean cancellable,
        ExceptionReporter exceptionHandler) {
      super(project, title, cancellable);

      this.exceptionHandler = exceptionHandler;
    }

    @Override
    public void onThrowable(Throwable error) {
      handleThrowable(this, exceptionHandler, error);
    }
  }

  private static void handleThrowable(
      Task task, ExceptionReporter exceptionHandler, Throwable throwable) {
    // Cancellation and interruption are passed to the task's onCancel instead of being reported as
    // errors.
    if (throwable instanceof CancellationException || throwable instanceof InterruptedException) {
      task.onCancel();
    } else if (throwable instanceof AlreadyDisposedException) {
      // the project has already been disposed; nothing is reported
    } else {
      // All remaining throwables, including runtime exceptions and errors, are shown through the
      // reporter.
      exceptionHandler.report(throwable);
    }
  }
}
