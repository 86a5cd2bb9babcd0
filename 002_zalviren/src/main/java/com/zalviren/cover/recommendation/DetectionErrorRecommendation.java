/*
 * Reports the error recorded on the detected Mockito initialization fact to the sink as an error.
 * It passes the fact, its message and the base message of that error after casting the error to
 * BaseException.
 */
package com.zalviren.cover.recommendation;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.i.Rule;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.setup.ConfigKeys;

public final class DetectionErrorRecommendation extends RecommendationBase {

  public DetectionErrorRecommendation() {
    super(Rule.builder().providesError(ConfigKeys.DETECTED_MOCKITO_INITIALIZATION));
  }

  @Override
  protected final void verify(FactStore store, RecommendationSink sink) {
    sink.reportError(
        ConfigKeys.DETECTED_MOCKITO_INITIALIZATION,
        ConfigKeys.DETECTED_MOCKITO_INITIALIZATION.getMessage(store),
        ((BaseException) ConfigKeys.DETECTED_MOCKITO_INITIALIZATION.getError(store).get()).getBaseMessage());
  }
}
