package com.zalviren.cover.recommendation;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.i.Rule;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.setup.ConfigKeys;

/**
 * Forwards the mockito initialization error to the sink as an error, not as a warning.
 */
public final class DetectionErrorRecommendation extends RecommendationBase {

  public DetectionErrorRecommendation() {
    super(Rule.builder().providesError(ConfigKeys.mockitoInitialization));
  }

  @Override
  protected final void verify(FactStore store, RecommendationSink sink) {
    // The cast assumes the stored error is a BaseException; any other type throws
    // ClassCastException.
    sink.reportError(
        ConfigKeys.mockitoInitialization,
        ConfigKeys.mockitoInitialization.getMessage(store),
        ((BaseException) ConfigKeys.mockitoInitialization.getError(store).get()).getBaseMessage());
  }
}
