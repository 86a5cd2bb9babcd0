package com.zalviren.cover.commons.timing;

/** A {@link Stopwatch} that the report side stops when its phase ends. */
public interface Timer extends Stopwatch {

  /** Stops counting; a later {@link #start()} resumes. */
  default void stop() {
    pause();
  }
}
