package com.zalviren.intellij.plugin.telemetry.survey;

import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * Asks a user who never wrote tests with the plug-in, when uninstalling it, what kept them from it.
 */
public final class NoUseSurvey extends Survey {

  public NoUseSurvey() {
    super("No use", "cover-no-use-survey",
        Arrays.asList("What kept you from writing tests with the plug-in?"));
  }

  @Override
  protected boolean isDue(final LocalDateTime lastUseDate, final LocalDateTime shownTime,
      final SurveyTrigger trigger, final boolean hasGeneratedTests) {
    return trigger == SurveyTrigger.UNINSTALL && !hasGeneratedTests && lastUseDate == null;
  }
}
