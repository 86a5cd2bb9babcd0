package com.zalviren.tir.executor;

/** The class under test that the replay test's TIR calls. */
public final class ReplayTarget {
  private ReplayTarget() {}

  public static int half(int value) {
    if (value < 0) {
      throw new IllegalArgumentException("negative: " + value);
    }
    return value / 2;
  }
}
