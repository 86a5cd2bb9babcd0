/*
 * Reports any error on the selected testing framework fact as an error, using the fact's message
 * and the error's base message, with no further check.
 */
package com.zalviren.cover.recommendation;

import static com.zalviren.cover.commons.configuration.CommonsFacts.SELECTED_TESTING_FRAMEWORK;

import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;

public final class UnconditionalErrorRecommendation extends RecommendationBase {

  /**
   * The get() in verify relies on the framework fact holding an error whenever this rule runs.
   */
  public UnconditionalErrorRecommendation() {
    super(builder()
      .providesError(SELECTED_TESTING_FRAMEWORK)
    );
  }

  @Override
  protected final void verify(FactStore facts,
                          RecommendationSink recommendations) {
    // Every SELECTED_TESTING_FRAMEWORK error becomes an error report; a non-BaseException error fails at the
    // cast.
    recommendations.reportError(SELECTED_TESTING_FRAMEWORK, SELECTED_TESTING_FRAMEWORK.getMessage(facts),
      ((BaseException) SELECTED_TESTING_FRAMEWORK.getError(facts).get()).getBaseMessage());
  }

}
