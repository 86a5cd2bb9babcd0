package com.zalviren.cover.report;

import com.zalviren.cover.exceptionreporting.MessageVisibility;

/**
 * One line of the textual report with the visibility that decides where it is logged (console,
 * log file, support log).
 */
public final class TexualReportLine {

  private final String line;
  private final MessageVisibility loggingDestination;

  public TexualReportLine(String line, MessageVisibility loggingDestination) {
    this.line = line;
    this.loggingDestination = loggingDestination;
  }

  public String getLine() {
    return line;
  }

  public MessageVisibility getLoggingDestination() {
    return loggingDestination;
  }
}
