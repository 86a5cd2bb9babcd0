/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.progress.ProgressIndicator (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.progress;

/** Shows a task's progress and tells whether it was cancelled. */
public interface ProgressIndicator {
  void setText(String text);

  String getText();

  void setText2(String text);

  void setFraction(double fraction);

  double getFraction();

  void setIndeterminate(boolean indeterminate);

  boolean isCanceled();

  void cancel();

  void checkCanceled();

  boolean isRunning();
}
