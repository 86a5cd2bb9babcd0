package com.zalviren.cover.recommendation;

import static com.zalviren.cover.setup.ConfigKeys.WARNING_CHECK;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;

public class SimpleErrorRecommendation extends RecommendationBase {

  public SimpleErrorRecommendation() {
    super(builder()
      .providesError(WARNING_CHECK)
    );
  }

  @Override
  protected final void apply(FactStore facts, RecommendationSink recommendations) {
    // The get() relies on WARNING_CHECK holding an error; that error is always reported as a
    // warning, with no condition.
    Throwable error = WARNING_CHECK.getError(facts).get();
    assert (error instanceof BaseException): "recommendation expected to be BaseException";
    recommendations.reportWarning(WARNING_CHECK, WARNING_CHECK.getMessage(facts),
        ((BaseException) error).getBaseMessage());
  }

}
