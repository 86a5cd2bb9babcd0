/*
 * Stand-in for the IntelliJ platform's com.intellij.diagnostic.AbstractMessage (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.diagnostic;

/** An error in the host's error pool. */
public class AbstractMessage {
  private final com.intellij.openapi.diagnostic.IdeaLoggingEvent event;
  private volatile boolean read;
  private volatile com.intellij.openapi.diagnostic.SubmittedReportInfo submission;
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

  /** Whether a report went out for it (a failed one does not count). */
  public boolean isSubmitted() {
    return submission != null
        && submission.getStatus() != com.intellij.openapi.diagnostic.SubmittedReportInfo.SubmissionStatus.FAILED;
  }

  public void setSubmitted(com.intellij.openapi.diagnostic.SubmittedReportInfo submission) {
    this.submission = submission;
    this.submitting = false;
  }

  public boolean isSubmitting() {
    return submitting;
  }

  public void setSubmitting(boolean submitting) {
    this.submitting = submitting;
  }
}
