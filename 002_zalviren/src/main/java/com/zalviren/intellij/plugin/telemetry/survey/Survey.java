package com.zalviren.intellij.plugin.telemetry.survey;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

/**
 * A survey the plug-in may show: its names (the telemetry name is the key its answers and its last
 * showing are recorded under), its questions, and when it is due.
 */
public abstract class Survey {

  /** What caused the plug-in to look for a survey to show. */
  public enum SurveyTrigger {
    START_UP,
    UNINSTALL
  }

  private final String surveyName;
  private final String telemetryName;
  private final List<String> questions;

  protected Survey(final String surveyName, final String telemetryName, final List<String> questions) {
    this.surveyName = surveyName;
    this.telemetryName = telemetryName;
    this.questions = questions;
  }

  public String getSurveyName() {
    return surveyName;
  }

  public String getTelemetryName() {
    return telemetryName;
  }

  public List<String> getQuestions() {
    return questions;
  }

  /**
   * Whether the survey is due: never when surveys are disabled, else as the survey decides.
   *
   * @param lastUseDate when tests were last written, or null
   * @param shownTime when the survey was last shown (LocalDateTime.MIN: never)
   */
  public final boolean shouldShow(final LocalDateTime lastUseDate, final LocalDateTime shownTime,
      final SurveyTrigger trigger, final boolean hasGeneratedTests, final boolean surveysDisabled) {
    return !surveysDisabled && isDue(lastUseDate, shownTime, trigger, hasGeneratedTests);
  }

  protected abstract boolean isDue(LocalDateTime lastUseDate, LocalDateTime shownTime, SurveyTrigger trigger,
      boolean hasGeneratedTests);

  /** Whether at least the period has passed since the time (MIN counts as long ago). */
  protected static boolean olderThan(final LocalDateTime time, final Duration period) {
    return time == null || time.equals(LocalDateTime.MIN)
        || !time.plus(period).isAfter(LocalDateTime.now());
  }
}
