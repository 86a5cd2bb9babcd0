/*
 * Stand-in for the IntelliJ platform's com.intellij.diagnostic.AbstractMessage (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.diagnostic;

/** An error in the host's error pool. */
public class AbstractMessage {
  private final com.intellij.openapi.diagnostic.IdeaLoggingEvent event;
  private volatile boolean read;
  private volatile boolean submitted;
  private volatile boolean submitting;

  public AbstractMessage(com.intellij.openapi.diagnostic.IdeaLoggingEvent event) {
    this.event = event;
  }

  public Throwable getThrowable() {
    return event.getThrowable();
  }

  public String getMessage() {
    return event.getMessage();
  }

  public boolean isRead() {
    return read;
  }

  public void setRead(boolean read) {
    this.read = read;
  }

  public boolean isSubmitted() {
    return submitted;
  }

  public void setSubmitted(boolean submitted) {
    this.submitted = submitted;
  }

  public boolean isSubmitting() {
    return submitting;
  }

  public void setSubmitting(boolean submitting) {
    this.submitting = submitting;
  }
}
