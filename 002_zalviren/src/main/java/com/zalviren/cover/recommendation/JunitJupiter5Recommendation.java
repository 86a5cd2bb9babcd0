/*
 * Reports the JUnit Jupiter engine detection error as an error, but only when JUnit Jupiter 5 is
 * the selected testing framework.
 */
package com.zalviren.cover.recommendation;

import static com.zalviren.cover.commons.configuration.CommonsFacts.SELECTED_TESTING_FRAMEWORK;
import static com.zalviren.cover.setup.ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE;

import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;

public final class JunitJupiter5Recommendation extends RecommendationBase {

  public JunitJupiter5Recommendation() {
    super(builder()
      .providesValue(SELECTED_TESTING_FRAMEWORK)
      .providesError(DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE)
    );
  }

  @Override
  protected final void verify(FactStore facts, RecommendationSink recommendations) {
    // The get() relies on the selected framework holding a value; any other framework ends the
    // check without a report.
    if (SELECTED_TESTING_FRAMEWORK.getValue(facts).get()
        != Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5) {
      return;
    }
    // There is no assert here, so an error that is not a BaseException fails with a
    // ClassCastException at the cast.
    Throwable error = DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE.getError(facts).get();
    recommendations.reportError(DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE, DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE.getMessage(facts),
        ((BaseException) error).getBaseMessage());
  }

}
