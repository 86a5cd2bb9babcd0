/*
 * Joins the fact, detector progress, recommendation and check listener interfaces into the single
 * callback type the setup pipeline takes, and supplies NO_OP for callers that want no events.
 */
package com.zalviren.cover.setup;

import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactListener;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.detector.ProgressInfoMessage;
import com.zalviren.cover.checks.ProgressCheck;
import com.zalviren.cover.detection.FactDetector;
import com.zalviren.cover.recommendation.RecommendationBase;

import java.util.Optional;

/*
 * Listener related to core setup.
 */
public interface SetupListener
    extends FactListener,
        FactDetector.ProgressListener,
        RecommendationBase.RecommendationSink,
        ProgressCheck.ProgressListener {
  // Listener that ignores every event.
  SetupListener NO_OP = new SetupListener() {
    // The empty bodies make these calls do nothing; a pipeline built with NO_OP still records
    // errors and warnings through its own wrapper before forwarding them here.
    @Override
    public final void onProgressStart(final Fact<?> key, final ProgressInfoMessage message) {}

    @Override
    public final void onProgressEnd(final Fact<?> key, final ProgressInfoMessage message) {}

    @Override
    public final void reportError(
            final Fact<?> source, final Optional<BaseMessage> search, final BaseMessage message) {}

    @Override
    public final void reportWarning(
            final Fact<?> source, final Optional<BaseMessage> search, final BaseMessage message) {}
  };
}
