/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.progress.Task (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

/** A piece of work run with a progress indicator, in the background or modal. */
public abstract class Task {
  protected final Project myProject;
  protected String myTitle;
  private final boolean canBeCancelled;

  protected Task(Project project, String title, boolean canBeCancelled) {
    this.myProject = project;
    this.myTitle = title;
    this.canBeCancelled = canBeCancelled;
  }

  public abstract void run(ProgressIndicator indicator);

  public void onSuccess() {
  }

  public void onCancel() {
  }

  public void onThrowable(Throwable error) {
  }

  public void onFinished() {
  }

  public final Project getProject() {
    return myProject;
  }

  public final String getTitle() {
    return myTitle;
  }

  public final void setTitle(String title) {
    this.myTitle = title;
  }

  public boolean isCancellable() {
    return canBeCancelled;
  }

  public boolean isModal() {
    return false;
  }

  public final void queue() {
    ProgressManager.getInstance().run(this);
  }

  /** Work in the background. */
  public abstract static class Backgroundable extends Task {
    protected Backgroundable(Project project, String title) {
      this(project, title, true);
    }

    protected Backgroundable(Project project, String title, boolean canBeCancelled) {
      super(project, title, canBeCancelled);
    }
  }

  /** Work that blocks the user until it ends. */
  public abstract static class Modal extends Task {
    protected Modal(Project project, String title, boolean canBeCancelled) {
      super(project, title, canBeCancelled);
    }

    @Override
    public boolean isModal() {
      return true;
    }
  }

  /** Modal work that computes a result or throws. */
  public abstract static class WithResult<T, E extends Exception> extends Modal {
    private T result;
    private Throwable error;

    protected WithResult(Project project, String title, boolean canBeCancelled) {
      super(project, title, canBeCancelled);
    }

    protected abstract T compute(ProgressIndicator indicator) throws E;

    @Override
    public final void run(ProgressIndicator indicator) {
      try {
        result = compute(indicator);
      } catch (Throwable t) {
        error = t;
      }
    }

    /** The result, or the exception compute threw. */
    @SuppressWarnings("unchecked")
    public T getResult() throws E {
      if (error instanceof RuntimeException) {
        throw (RuntimeException) error;
      }
      if (error instanceof Error) {
        throw (Error) error;
      }
      if (error != null) {
        throw (E) error;
      }
      return result;
    }
  }
}
