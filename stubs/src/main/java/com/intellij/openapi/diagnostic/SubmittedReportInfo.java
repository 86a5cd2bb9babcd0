/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.diagnostic.SubmittedReportInfo (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.diagnostic;

/** The outcome of sending an error report. */
public class SubmittedReportInfo {
  /** How the report went. */
  public enum SubmissionStatus {
    NEW_ISSUE,
    DUPLICATE,
    FAILED
  }

  private final SubmissionStatus status;

  public SubmittedReportInfo(SubmissionStatus status) {
    this.status = status;
  }

  public SubmissionStatus getStatus() {
    return status;
  }
}
