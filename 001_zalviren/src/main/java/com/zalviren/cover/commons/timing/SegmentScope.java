package com.zalviren.cover.commons.timing;

public final class SegmentScope implements AutoCloseable {

  private final Stopwatch timer;

  /**
   * Resumes the timer and pauses it when the owning block ends.
   *
   * @param timer timer referent.
   */
  public SegmentScope(Stopwatch timer) {
    // Starts on entry and pauses on close, so only the block's own time is counted.
    this.timer = timer;
    timer.start();
  }

  @Override
  public final void close() {
    this.timer.pause();
  }
}
