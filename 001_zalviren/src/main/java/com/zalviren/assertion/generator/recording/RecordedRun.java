package com.zalviren.assertion.generator.recording;

import java.util.List;

import javax.annotation.Nullable;

/** One run of an instrumented test method: the runner's failures and the values it recorded. */
public final class RecordedRun {
  public final List<Throwable> failures;
  /** The recorded values in the order of the instrumented variables; null when none were. */
  @Nullable public final Object[] recorded;

  public RecordedRun(List<Throwable> failures, @Nullable Object[] recorded) {
    this.failures = failures;
    this.recorded = recorded;
  }
}
