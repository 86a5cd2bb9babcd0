/*
 * Forwards an error on the specified trace directory to the sink as a warning carrying the fact,
 * its message and the base message of the error. The rule declares the trace-enable fact as an
 * input and the trace directory's error as the condition it reads.
 */
package com.zalviren.cover.recommendation;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.i.Rule;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactNotUserSuppliedMessage;

/**
 * Report error in detection of trace results directory as recommendation, unless the error is
 * that no trace directory was supplied by the user.
 */
public class TraceDirectoryRecommendation extends RecommendationBase {

  public TraceDirectoryRecommendation() {
    super(
        Rule.builder()
            .requires(CommonsFacts.SPECIFIED_ENABLE_TRACE)
            .providesError(CommonsFacts.SPECIFIED_TRACE_DIRECTORY));
  }

  @Override
  protected final void verify(FactStore store, RecommendationSink sink) {
    // The error is read with get directly, so this fact must hold one; anything reported must be a
    // BaseException for the cast to work.
    Throwable traceResultsError = CommonsFacts.SPECIFIED_TRACE_DIRECTORY.getError(store).get();
    if (!BaseException.messageInstanceOf(traceResultsError, FactNotUserSuppliedMessage.class)) {
      assert traceResultsError instanceof BaseException
          : "recommendation expected to be BaseException";
      sink.reportWarning(
          CommonsFacts.SPECIFIED_TRACE_DIRECTORY,
          CommonsFacts.SPECIFIED_TRACE_DIRECTORY.getMessage(store),
          ((BaseException) traceResultsError).getBaseMessage());
    }
  }
}
