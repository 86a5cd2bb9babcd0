/*
 * Timer that can be started or resumed, paused, and read in nanoseconds.
 */
package com.zalviren.cover.commons.timing;

public interface Stopwatch {

  void start();

  void pause();

  long getElapsedNanos();
}
