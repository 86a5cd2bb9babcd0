/*
 * Checks three user-specified facts independently, so one run can send up to three warnings to the
 * sink, each carrying the fact, its message and the base message of its error. The testing
 * framework fact is treated differently: an error whose message is FactNotUserSuppliedMessage is
 * passed over, so leaving the framework unspecified produces no warning.
 */
package com.zalviren.cover.recommendation;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.i.Rule;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactNotUserSuppliedMessage;
import com.zalviren.cover.setup.ConfigKeys;

/**
 * Report errors in detection of any of the specified templates for class names, method names, or
 * test framework as recommendations.
 */
public class SpecifiedTemplatesRecommendation extends RecommendationBase {

  public SpecifiedTemplatesRecommendation() {
    super(
        Rule.builder()
            .requires(
                CommonsFacts.SPECIFIED_CLASS_NAME_TEMPLATE,
                CommonsFacts.SPECIFIED_METHOD_NAME_TEMPLATE,
                ConfigKeys.SPECIFIED_TESTING_FRAMEWORK));
  }

  @Override
  protected final void verify(FactStore store, RecommendationSink sink) {
    // Each get on an error follows an allHaveErrors test for the same fact.
    if (store.allHaveErrors(CommonsFacts.SPECIFIED_CLASS_NAME_TEMPLATE)) {
      Throwable error = CommonsFacts.SPECIFIED_CLASS_NAME_TEMPLATE.getError(store).get();
      // The cast below relies on this: an error of another type would fail the assertion when
      // assertions are enabled, and would fail the cast otherwise.
      assert error instanceof BaseException : "recommendation expected to be BaseException";
      sink.reportWarning(
          CommonsFacts.SPECIFIED_CLASS_NAME_TEMPLATE,
          CommonsFacts.SPECIFIED_CLASS_NAME_TEMPLATE.getMessage(store),
          ((BaseException) error).getBaseMessage());
    }
    if (store.allHaveErrors(CommonsFacts.SPECIFIED_METHOD_NAME_TEMPLATE)) {
      Throwable error = CommonsFacts.SPECIFIED_METHOD_NAME_TEMPLATE.getError(store).get();
      assert error instanceof BaseException : "recommendation expected to be BaseException";
      sink.reportWarning(
          CommonsFacts.SPECIFIED_METHOD_NAME_TEMPLATE,
          CommonsFacts.SPECIFIED_METHOD_NAME_TEMPLATE.getMessage(store),
          ((BaseException) error).getBaseMessage());
    }
    if (store.allHaveErrors(ConfigKeys.SPECIFIED_TESTING_FRAMEWORK)) {
      Throwable error = ConfigKeys.SPECIFIED_TESTING_FRAMEWORK.getError(store).get();
      // Only this fact filters by message type; the class and method name templates report every
      // error they hold.
      if (!BaseException.messageInstanceOf(error, FactNotUserSuppliedMessage.class)) {
        assert error instanceof BaseException : "recommendation expected to be BaseException";
        sink.reportWarning(
            ConfigKeys.SPECIFIED_TESTING_FRAMEWORK,
            ConfigKeys.SPECIFIED_TESTING_FRAMEWORK.getMessage(store),
            ((BaseException) error).getBaseMessage());
      }
    }
  }
}
