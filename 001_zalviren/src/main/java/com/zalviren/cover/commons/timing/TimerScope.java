package com.zalviren.cover.commons.timing;

public final class TimerScope implements AutoCloseable {

  private final Stopwatch timer;

  /**
   * Pauses the timer and resumes it when the owning block ends.
   *
   * @param timer timer referent.
   */
  public TimerScope(Stopwatch timer) {
    // Pauses on entry and starts again on close, so a try-with-resources block is excluded from
    // the timer.
    this.timer = timer;
    timer.pause();
  }

  @Override
  public final void close() {
    this.timer.start();
  }
}
