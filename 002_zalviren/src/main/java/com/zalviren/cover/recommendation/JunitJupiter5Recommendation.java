package com.zalviren.cover.recommendation;

import static com.zalviren.cover.commons.configuration.CommonsFacts.SELECTED_TESTING_FRAMEWORK;
import static com.zalviren.cover.setup.ConfigKeys.DETECTED_JUNIT_JUPITER;

import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;

public final class JunitJupiter5Recommendation extends RecommendationBase {

  public JunitJupiter5Recommendation() {
    super(builder()
      .providesValue(SELECTED_TESTING_FRAMEWORK)
      .providesError(DETECTED_JUNIT_JUPITER)
    );
  }

  @Override
  protected final void apply(FactStore facts, RecommendationSink recommendations) {
    // Reports only when JUnit Jupiter 5 is the selected framework; any other selection is silent.
    if (SELECTED_TESTING_FRAMEWORK.getValue(facts).get()
        != Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5) {
      return;
    }
    // There is no assertion before the cast, so a non-BaseException error fails with
    // ClassCastException.
    Throwable error = DETECTED_JUNIT_JUPITER.getError(facts).get();
    recommendations.reportError(DETECTED_JUNIT_JUPITER, DETECTED_JUNIT_JUPITER.getMessage(facts),
        ((BaseException) error).getBaseMessage());
  }

}
