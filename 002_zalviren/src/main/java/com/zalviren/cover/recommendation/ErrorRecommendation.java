package com.zalviren.cover.recommendation;

import static com.zalviren.cover.setup.ConfigKeys.NOTICE_CHECK;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;

public class ErrorRecommendation extends RecommendationBase {

  public ErrorRecommendation() {
    super(builder()
      .providesError(NOTICE_CHECK)
    );
  }

  @Override
  protected final void apply(FactStore facts, RecommendationSink recommendations) {
    // Every NOTICE_CHECK error is reported as a warning; the get() relies on the fact holding an
    // error.
    Throwable error = NOTICE_CHECK.getError(facts).get();
    assert (error instanceof BaseException): "recommendation expected to be BaseException";
    recommendations.reportWarning(NOTICE_CHECK, NOTICE_CHECK.getMessage(facts),
        ((BaseException) error).getBaseMessage());
  }

}
