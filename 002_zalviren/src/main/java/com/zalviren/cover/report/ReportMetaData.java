package com.zalviren.cover.report;

/**
 * The part of a structured report that describes the report itself: the version of its format.
 */
public class ReportMetaData {
  /** The version of the structured report's format. */
  public final int Version = 1;
}
