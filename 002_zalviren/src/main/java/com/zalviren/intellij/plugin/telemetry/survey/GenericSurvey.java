package com.zalviren.intellij.plugin.telemetry.survey;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * Asks a user who writes tests with the plug-in how it serves them, at most once in 90 days.
 */
public final class GenericSurvey extends Survey {

  private static final Duration PERIOD = Duration.ofDays(90);

  public GenericSurvey() {
    super("Feedback", "cover-generic-survey",
        Arrays.asList("How useful are the tests the plug-in writes for you?", "What should we improve?"));
  }

  @Override
  protected boolean isDue(final LocalDateTime lastUseDate, final LocalDateTime shownTime,
      final SurveyTrigger trigger, final boolean hasGeneratedTests) {
    return trigger == SurveyTrigger.START_UP && hasGeneratedTests && olderThan(shownTime, PERIOD);
  }
}
