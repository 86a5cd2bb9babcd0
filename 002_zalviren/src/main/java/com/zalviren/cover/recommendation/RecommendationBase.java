package com.zalviren.cover.recommendation;

import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.i.Rule;
import com.zalviren.cover.message.BaseMessage;

import java.util.Optional;

/**
 * Base for rules whose apply receives a RecommendationSink to report warnings and errors against
 * facts.
 */
public abstract class RecommendationBase
    extends Rule<RecommendationBase.RecommendationSink> {

  protected RecommendationBase(Dependencies dependencies) {
    super(dependencies);
  }

  /** Checks the facts, reporting warnings and errors to the sink. */
  @Override
  protected void apply(final FactStore store, final RecommendationSink sink) {
    verify(store, sink);
  }

  /** Checks the facts in the store, reporting to the sink what the user should change. */
  protected abstract void verify(FactStore store, RecommendationSink sink);

  /**
   * Warnings and errors take the same arguments: the fact, its optional message and the message
   * body.
   */
  public interface RecommendationSink {

    void reportWarning(Fact<?> fact,
                       Optional<BaseMessage> message,
                       BaseMessage messageBody);

    void reportError(Fact<?> fact,
                     Optional<BaseMessage> message,
                     BaseMessage cause);

  }

}
