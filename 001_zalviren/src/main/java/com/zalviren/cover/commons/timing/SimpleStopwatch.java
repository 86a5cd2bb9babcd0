/*
 * Stopwatch backed by the Apache Commons StopWatch, using suspend and resume so time accumulates
 * across pauses.
 */
package com.zalviren.cover.commons.timing;

import com.zalviren.cover.logging.LogSupport;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

public class SimpleStopwatch implements Stopwatch {

  private static final Logger logger = LogSupport.getLogger(SimpleStopwatch.class);

  private final StopWatch stopWatch;

  public SimpleStopwatch() {
    stopWatch = new StopWatch();
  }

  public SimpleStopwatch(final String name) {
    stopWatch = new StopWatch(name);
  }

  @Override
  public final void start() {
    try {
      // Resumes a suspended watch or starts a stopped one; a running watch falls through both
      // branches, so repeated start calls do nothing.
      if (stopWatch.isSuspended()) {
        stopWatch.resume();
      } else if (stopWatch.isStopped()) {
        stopWatch.start();
      }
    } catch (IllegalStateException e) {
      // non-fatal exception, ignore it and continue
      stopWatch.getMessage();
    }
  }

  @Override
  public final void pause() {
    try {
      // Suspending a watch that is not running throws IllegalStateException, which is swallowed so
      // a double pause is harmless.
      stopWatch.suspend();
    } catch (IllegalStateException e) {
      // non-fatal exception, ignore it and continue
      stopWatch.getMessage();
    }
  }

  @Override
  public final long getElapsedNanos() {
    return stopWatch.getNanoTime();
  }
}
