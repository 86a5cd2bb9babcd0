/*
 * Turns an error on the detected rules-files fact into a warning for the user; when the fact has
 * no error, nothing is reported.
 */
package com.zalviren.cover.recommendation;

import static com.zalviren.cover.commons.configuration.CommonsFacts.DETECTED_DIFFBLUE_RULES_FILES;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;

public class DiffblueRulesFilesRecommendation extends RecommendationBase {

  public DiffblueRulesFilesRecommendation() {
    super(builder()
      .requires(DETECTED_DIFFBLUE_RULES_FILES)
    );
  }

  @Override
  protected final void verify(FactStore facts, RecommendationSink recommendations) {
    if (DETECTED_DIFFBLUE_RULES_FILES.getError(facts).isPresent()) {
      Throwable error = DETECTED_DIFFBLUE_RULES_FILES.getError(facts).get();
      // The assert only runs with assertions enabled; otherwise an error that is not a
      // BaseException fails at the cast below with a ClassCastException.
      assert (error instanceof BaseException): "recommendation expected to be BaseException";
      recommendations.reportWarning(DETECTED_DIFFBLUE_RULES_FILES,
        DETECTED_DIFFBLUE_RULES_FILES.getMessage(facts),
        ((BaseException) error).getBaseMessage());
    }
  }

}
