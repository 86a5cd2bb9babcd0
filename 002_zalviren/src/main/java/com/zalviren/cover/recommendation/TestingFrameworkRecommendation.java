/*
 * Turns an error on the selected testing framework into a warning when the selected module is
 * flagged valid; an invalid module yields no warning, whatever the error.
 */
package com.zalviren.cover.recommendation;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.i.Rule;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.setup.ConfigKeys;

/**
 * Report error in detection of value for testing framework as recommendation, but only if it was
 * detected (not skipped).
 */
public class TestingFrameworkRecommendation extends RecommendationBase {

  public TestingFrameworkRecommendation() {
    super(
        Rule.builder()
            .providesValue(ConfigKeys.SELECTED_MODULE_IS_VALID)
            .providesError(CommonsFacts.SELECTED_TESTING_FRAMEWORK));
  }

  @Override
  protected final void verify(FactStore store, RecommendationSink sink) {
    if (ConfigKeys.SELECTED_MODULE_IS_VALID.isTrue(store)) {
      // get is called without a presence test, relying on the error declared through providesError
      // in the constructor. Any error that is not a skipped-detection one must be a BaseException,
      // since it is cast before its base message is sent.
      Throwable testFrameworkError = CommonsFacts.SELECTED_TESTING_FRAMEWORK.getError(store).get();
      if (!BaseException.messageInstanceOf(testFrameworkError, FactDetectionSkippedMessage.class)) {
        assert testFrameworkError instanceof BaseException
            : "recommendation expected to be BaseException";
        sink.reportWarning(
            CommonsFacts.SELECTED_TESTING_FRAMEWORK,
            CommonsFacts.SELECTED_TESTING_FRAMEWORK.getMessage(store),
            ((BaseException) testFrameworkError).getBaseMessage());
      }
    }
  }
}
