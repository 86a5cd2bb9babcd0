/*
 * After the other recommendations, turns errors on the recommended facts into sink reports. Every
 * fact from DependencyType.getAllRecommendedFacts() is declared as required. Values, errors that
 * are not a BaseException, and errors whose message is a DetectionMessage produce no report. An
 * unsupported-dependency message becomes a warning, and any other BaseException error becomes an
 * error.
 */
package com.zalviren.cover.recommendation;

import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.DetectionMessage;
import com.zalviren.cover.message.environment.UnsupportedDependencyMessage;
import com.zalviren.cover.setup.DependencyType;

import java.util.Optional;

public final class RecommendedFactsReporter extends RecommendationBase {

  public RecommendedFactsReporter() {
    super(
        builder().requires(DependencyType.getAllRecommendedFacts().toArray(new Fact<?>[0])));
  }

  @Override
  protected final void verify(final FactStore store, final RecommendationSink sink) {
    for (final Fact<?> fact : DependencyType.getAllRecommendedFacts()) {
      final Optional<Throwable> error = fact.getError(store);
      if (error.isPresent()
          && error.get() instanceof BaseException
          && !BaseException.messageInstanceOf(error.get(), DetectionMessage.class)) {
        // Unsupported versions are downgraded to warnings.
        if (BaseException.messageInstanceOf(error.get(), UnsupportedDependencyMessage.class)) {
          sink.reportWarning(
              fact,
              fact.getMessage(store),
              ((BaseException) fact.getError(store).get()).getBaseMessage());
        } else {
          sink.reportError(
              fact,
              fact.getMessage(store),
              ((BaseException) fact.getError(store).get()).getBaseMessage());
        }
      }
    }
  }
}
