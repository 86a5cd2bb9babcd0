/*
 * Funnels every info and warning call into one abstract logMessage, always at INFO level, so
 * subclasses decide where text goes. The two methods without a visibility argument pick a default:
 * SHOW_ALWAYS for info, SHOW_LOGFILE_ONLY for warnings.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.exceptionreporting.MessageVisibility;
import com.zalviren.cover.logging.LogAppenders;
import com.zalviren.cover.logging.LogLevel;

public abstract class VerboseTextualReportManager implements TextualReportManager {

  public VerboseTextualReportManager(LogAppenders logAppenders) {
  }

  @Override
  public final void logInfo(String message) {
    logMessage(LogLevel.INFO, message, MessageVisibility.SHOW_ALWAYS);
  }

  @Override
  public final void logInfo(String message, MessageVisibility messageVisibility) {
    logMessage(LogLevel.INFO, message, messageVisibility);
  }

  @Override
  public final void logWarning(String message) {
    // Warnings default to log-file-only visibility while still logged at INFO.
    logMessage(LogLevel.INFO, message, MessageVisibility.SHOW_LOGFILE_ONLY);
  }

  @Override
  public final void logWarning(String message, MessageVisibility messageVisibility) {
    logMessage(LogLevel.INFO, message, messageVisibility);
  }

  protected abstract void logMessage(
      LogLevel logLevel, String message, MessageVisibility messageVisibility);
}
