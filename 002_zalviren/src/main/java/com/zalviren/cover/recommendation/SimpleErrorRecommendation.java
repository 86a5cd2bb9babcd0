package com.zalviren.cover.recommendation;

import static com.zalviren.cover.setup.ConfigKeys.DETECTED_JDK_IS_PRESENT;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;

public class SimpleErrorRecommendation extends RecommendationBase {

  public SimpleErrorRecommendation() {
    super(builder()
      .providesError(DETECTED_JDK_IS_PRESENT)
    );
  }

  @Override
  protected final void verify(FactStore facts, RecommendationSink recommendations) {
    // The get() relies on DETECTED_JDK_IS_PRESENT holding an error; that error is always reported as a
    // warning, with no condition.
    Throwable error = DETECTED_JDK_IS_PRESENT.getError(facts).get();
    assert (error instanceof BaseException): "recommendation expected to be BaseException";
    recommendations.reportWarning(DETECTED_JDK_IS_PRESENT, DETECTED_JDK_IS_PRESENT.getMessage(facts),
        ((BaseException) error).getBaseMessage());
  }

}
