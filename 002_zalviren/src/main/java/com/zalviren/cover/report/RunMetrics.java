package com.zalviren.cover.report;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Times of a run, in seconds, and the project it ran on.
 */
public class RunMetrics {
  public final double PhaseTime;
  public final double AnalysisTime;
  public final double PluginTime;
  public final double TestGenerationTime;
  public final double MethodGenerationTime;
  public final double ClassGenerationTime;
  public final double IndexQueryTime;
  public final double ValidationTime;
  public final double ReportTime;
  public final double TotalTime;
  public final String ProjectName;
  public final String ProjectVersion;
  /** When the run started, in ISO-8601 form with its zone. */
  public final String Timestamp;

  public RunMetrics(double phaseTime, double analysisTime, double pluginTime,
      double testGenerationTime, double methodGenerationTime, double classGenerationTime,
      double indexQueryTime, double validationTime, double reportTime, double totalTime,
      String projectName, String projectVersion, ZonedDateTime timestamp) {
    PhaseTime = phaseTime;
    AnalysisTime = analysisTime;
    PluginTime = pluginTime;
    TestGenerationTime = testGenerationTime;
    MethodGenerationTime = methodGenerationTime;
    ClassGenerationTime = classGenerationTime;
    IndexQueryTime = indexQueryTime;
    ValidationTime = validationTime;
    ReportTime = reportTime;
    TotalTime = totalTime;
    ProjectName = projectName;
    ProjectVersion = projectVersion;
    Timestamp = timestamp.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
  }
}
