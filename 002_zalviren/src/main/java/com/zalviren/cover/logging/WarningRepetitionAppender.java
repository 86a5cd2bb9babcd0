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
 * Collects warnings that are not marked as verbose and, when run, emits them again marked as
 * repeated.
 */
public class WarningRepetitionAppender extends UnsynchronizedAppenderBase implements Runnable {
  /**
   * MarkerFactory returns one instance per name, which is what makes the equality check in append
   * work.
   */
  private static final Marker verboseMarker = LogConfig.verboseMarker();
  private final AtomicBoolean enabled = new AtomicBoolean(true);
  /**
   * ArrayDeque is not thread-safe. Every access is guarded by synchronizing on this queue.
   */
  private final Queue<ILoggingEvent> pending = new ArrayDeque<>();

  @Nullable private Runnable beforeFlush = null;

  @Nullable private IntConsumer backlogListener = null;

  @Override
  public void run() {
    // Returns before calling beforeFlush, so the hook runs only when there is something to
    // re-emit.
    synchronized (pending) {
      if (pending.isEmpty()) {
        return;
      }

      final LoggerContext context = (LoggerContext) this.getContext();

      if (beforeFlush != null) {
        beforeFlush.run();
      }
      ILoggingEvent event;
      // pick up at most 10 events per run.
      for (int i = 0; i < 10 && (event = pending.poll()) != null; i++) {
        ILoggingEvent alteredEvent = event;
        // The named marker is shared, so the event gets the repeated marker instead.
        if (alteredEvent instanceof LoggingEvent) {
          ((LoggingEvent) alteredEvent).setMarker(LogConfig.repeatedMarker());
        }
        // emit the event again through the appenders of its logger.
        context.getLogger(event.getLoggerName()).callAppenders(event);
      }

      if (backlogListener != null) {
        // Reports how many events are still waiting after this batch.
        backlogListener.accept(pending.size());
      }
    }
  }

  @Override
  protected void append(Object event) {
    ILoggingEvent eventObject = (ILoggingEvent) event;
    // Events re-emitted by run arrive while this thread holds the pending lock.
    if (enabled.get()
        && !Thread.holdsLock(pending)
        && eventObject.getLevel() == Level.WARN
        && !Objects.equals(eventObject.getMarker(), verboseMarker)) {
      synchronized (pending) {
        pending.add(eventObject);
      }
    }
  }
}
