/*
 * Stand-in for the IntelliJ platform's com.intellij.openapi.diagnostic.ErrorReportSubmitter (host program, served by no registry):
 * only the members the plug-in calls, written from its calls.
 */
package com.intellij.openapi.diagnostic;

import com.intellij.util.Consumer;
import java.awt.Component;

/** Sends the errors a user reports (registered in plugin.xml as errorHandler). */
public abstract class ErrorReportSubmitter {
  public abstract String getReportActionText();

  /** Text the report dialog shows about what is sent; none by default. */
  public String getPrivacyNoticeText() {
    return null;
  }

  public boolean submit(IdeaLoggingEvent[] events, String additionalInfo, Component parentComponent,
      Consumer<? super SubmittedReportInfo> consumer) {
    return false;
  }
}
