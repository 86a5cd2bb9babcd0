package com.zalviren.intellij.plugin.telemetry.survey;

import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * Asks, once, after the first tests were written, whether the user wants to hear about updates.
 */
public final class SignUpSurvey extends Survey {

  public SignUpSurvey() {
    super("Sign up", "cover-sign-up-survey",
        Arrays.asList("Would you like to hear about new versions? Your e-mail address:"));
  }

  @Override
  protected boolean isDue(final LocalDateTime lastUseDate, final LocalDateTime shownTime,
      final SurveyTrigger trigger, final boolean hasGeneratedTests) {
    return trigger == SurveyTrigger.START_UP && hasGeneratedTests && LocalDateTime.MIN.equals(shownTime);
  }
}
