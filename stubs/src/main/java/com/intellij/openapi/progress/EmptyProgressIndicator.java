/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.progress.EmptyProgressIndicator (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.progress;

/** A progress indicator that records its state and shows nothing. */
public class EmptyProgressIndicator implements ProgressIndicator {
  private volatile String text;
  private volatile String text2;
  private volatile double fraction;
  private volatile boolean indeterminate = true;
  private volatile boolean canceled;

  @Override
  public void setText(String text) {
    this.text = text;
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public void setText2(String text) {
    this.text2 = text;
  }

  public String getText2() {
    return text2;
  }

  @Override
  public void setFraction(double fraction) {
    this.fraction = fraction;
  }

  @Override
  public double getFraction() {
    return fraction;
  }

  @Override
  public void setIndeterminate(boolean indeterminate) {
    this.indeterminate = indeterminate;
  }

  public boolean isIndeterminate() {
    return indeterminate;
  }

  @Override
  public boolean isCanceled() {
    return canceled;
  }

  @Override
  public void cancel() {
    canceled = true;
  }

  @Override
  public void checkCanceled() {
    if (canceled) {
      throw new ProcessCanceledException();
    }
  }

  @Override
  public boolean isRunning() {
    return !canceled;
  }
}
