package com.zalviren.cover.agent.coverage;

/**
 * A stretch of execution, e.g. one invocation, during which the coverage runtime records the
 * blocks of the classes a filter chooses only. Closing it restores what was recorded before.
 */
public final class ClassCoverageRecording implements AutoCloseable {

  private final RecordingFilter previous;

  /**
   * @param filter the classes to record, or null for every class
   */
  public ClassCoverageRecording(RecordingFilter filter) {
    this.previous = CoverageRuntime.setRecordingFilter(filter);
  }

  @Override
  public void close() {
    CoverageRuntime.setRecordingFilter(previous);
  }
}
