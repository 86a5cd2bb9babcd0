package com.zalviren.cover.recommendation;

import static com.zalviren.cover.setup.ConfigKeys.DETECTED_JVM_IS_64_BIT;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;

public class ErrorRecommendation extends RecommendationBase {

  public ErrorRecommendation() {
    super(builder()
      .providesError(DETECTED_JVM_IS_64_BIT)
    );
  }

  @Override
  protected final void verify(FactStore facts, RecommendationSink recommendations) {
    // Every DETECTED_JVM_IS_64_BIT error is reported as a warning; the get() relies on the fact holding an
    // error.
    Throwable error = DETECTED_JVM_IS_64_BIT.getError(facts).get();
    assert (error instanceof BaseException): "recommendation expected to be BaseException";
    recommendations.reportWarning(DETECTED_JVM_IS_64_BIT, DETECTED_JVM_IS_64_BIT.getMessage(facts),
        ((BaseException) error).getBaseMessage());
  }

}
