/*
 * Reports an error about static mocking only when mocks are enabled and the static-mocking error
 * is something other than a not-detected result.
 */
package com.zalviren.cover.recommendation;

import static com.zalviren.cover.setup.ConfigKeys.DETECTED_STATIC_MOCKING;
import static com.zalviren.cover.setup.ConfigKeys.SPECIFIED_MOCKS_ENABLED;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;

public class FactNotDetectedRecommendation extends RecommendationBase {

  public FactNotDetectedRecommendation() {
    super(builder()
      .providesValue(SPECIFIED_MOCKS_ENABLED)
      .providesError(DETECTED_STATIC_MOCKING));
  }

  @Override
  protected final void verify(FactStore facts, RecommendationSink recommendations) {
    // Any case where isTrue is false ends the check with no report.
    if (!SPECIFIED_MOCKS_ENABLED.isTrue(facts)) {
      return;
    }
    // The get() relies on DETECTED_STATIC_MOCKING holding an error whenever this runs.
    Throwable error = DETECTED_STATIC_MOCKING.getError(facts).get();
    // A FactNotDetectedMessage is accepted silently, and every other error message is reported as
    // an error.
    if (!BaseException.messageInstanceOf(error, FactNotDetectedMessage.class)) {
      assert (error instanceof BaseException): "recommendation expected to be BaseException";
      recommendations.reportError(DETECTED_STATIC_MOCKING, DETECTED_STATIC_MOCKING.getMessage(facts),
          ((BaseException) error).getBaseMessage());
    }
  }

}
