package com.zalviren.cover.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;

import javax.annotation.Nullable;

import org.slf4j.Marker;

/**
 * This appender collects WARN log events that are not marked as verbose and, each time it is run,
 * re-sends up to ten of them to their loggers, tagged with the repeated marker.
 */
public class WarningRepetitionAppender extends UnsynchronizedAppenderBase
    implements Runnable {

  private static final Marker verboseMarker = LogSupport.getVerboseMarker();

  private final AtomicBoolean enabled = new AtomicBoolean(true);

  private final Queue<ILoggingEvent> pendingEvents = new ArrayDeque<>();
  private @Nullable Runnable flushAction = null;
  private @Nullable IntConsumer countListener = null;

  @Override
  public void run() {
    // Both run and append lock pendingEvents, because the appender base does not synchronize and
    // ArrayDeque is not thread-safe.
    synchronized (pendingEvents) {
      if (pendingEvents.isEmpty()) {
        return;
      }
      final LoggerContext loggerContext = (LoggerContext) getContext();
      // At most ten events go out per run. The rest stay queued for later runs.
      for (int i = 0; i < 10; i++) {
        final ILoggingEvent event = pendingEvents.poll();
        if (event == null) {
          break;
        }

        // MarkerFactory shares markers by name, so the repeated marker goes into the event's own
        // marker list. An event that is not a LoggingEvent is re-sent without the marker.
        if (event instanceof LoggingEvent) {
          ((LoggingEvent) event).addMarker(LogSupport.getRepeatedMarker());
        }
        loggerContext.getLogger(event.getLoggerName()).callAppenders(event);
      }
    }
  }

  @Override
  protected void append(Object eventObject) {
    final ILoggingEvent event = (ILoggingEvent) eventObject;
    // The marker is compared by equality, so an event whose marker merely references the verbose
    // marker is still kept.
    // Events re-sent by run arrive while this thread holds the pendingEvents lock.
    if (!enabled.get()
        || Thread.holdsLock(pendingEvents)
        || event.getLevel() != Level.WARN
        || Objects.equals(event.getMarker(), verboseMarker)) {
      return;
    }

    synchronized (pendingEvents) {
      pendingEvents.add(event);
    }
  }
}
