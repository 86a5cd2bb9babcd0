package com.zalviren.cover.recommendation;

import static com.zalviren.cover.setup.ConfigKeys.BLOCKING_CHECK;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;

public final class UnconditionalErrorRecommendation extends RecommendationBase {

  public UnconditionalErrorRecommendation() {
    super(builder()
      .providesError(BLOCKING_CHECK)
    );
  }

  @Override
  protected final void apply(FactStore facts,
                          RecommendationSink recommendations) {
    // Every BLOCKING_CHECK error becomes an error report; a non-BaseException error fails at the
    // cast.
    recommendations.reportError(BLOCKING_CHECK, BLOCKING_CHECK.getMessage(facts),
      ((BaseException) BLOCKING_CHECK.getError(facts).get()).getBaseMessage());
  }

}
