/*
 * Adapts setup events to the log and to a TestGenerationListener. Progress start and end messages
 * are only logged, the end ones under the verbose marker. Optional facts are forwarded to the
 * delegate as class-started events. Errors and warnings are logged as multi-line text and
 * forwarded as class-failed and class-finished events with the formatted deprecation message.
 */
package com.zalviren.intellij.plugin.setup;

import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.detector.ProgressInfoMessage;
import com.zalviren.cover.setup.SetupListener;

import java.util.Optional;

import org.slf4j.Logger;

/** Logs the messages received during the setup. */
class ProgressMessageLogger implements SetupListener {

  private static final Logger LOG = LogConfig.getLoggerFor(ProgressMessageLogger.class);

  private final ExceptionFormatter formatter;

  private final TestGenerationListener delegate;

  public ProgressMessageLogger(TestGenerationListener delegate) {
    // One shared formatter turns every message into text, both for the log and for the delegate.
    formatter = ExceptionFormatter.getInstance();
    this.delegate = delegate;
  }

  @Override
  public final void onProgressStart(
      Fact<?> fact,
      ProgressInfoMessage message) {
    LOG.info(formatter.formatDetail(message));
  }

  @Override
  public final void onFact(Fact<?> fact, Optional<BaseMessage> message) {
    // Non-optional facts cause no delegate event and are not logged here.
    if (fact.isOptional()) {
      delegate.onClassStarted(fact, message.map(formatter::formatDetail));
    }
  }

  @Override
  public final void onProgressEnd(
      Fact<?> fact,
      ProgressInfoMessage message) {
    LOG.info(LogConfig.verboseMarker(), formatter.formatDetail(message));
  }

  @Override
  public final void reportError(
      Fact<?> fact,
      Optional<BaseMessage> deprecationMessage,
      BaseMessage message) {

    // The error is logged before the delegate is called, so it still reaches the log if the
    // delegate throws.
    LOG.error(formatter.formatAllMultiLine(message));
    delegate.onClassFailed(fact, deprecationMessage.map(formatter::formatDetail), message);
  }

  @Override
  public final void reportWarning(
      Fact<?> fact,
      Optional<BaseMessage> deprecationMessage,
      BaseMessage message) {

    LOG.warn(formatter.formatAllMultiLine(message));
    delegate.onClassFinished(fact, deprecationMessage.map(formatter::formatDetail), message);
  }
}
