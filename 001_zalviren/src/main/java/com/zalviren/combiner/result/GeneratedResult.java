package com.zalviren.combiner.result;

import javax.annotation.Nullable;

/**
 * The outcome of combining one generated test: the source of its test class with the test in it,
 * or the error that stopped the combination.
 */
public final class GeneratedResult {

  @Nullable private final String source;

  @Nullable private final Throwable error;

  private GeneratedResult(@Nullable String source, @Nullable Throwable error) {
    this.source = source;
    this.error = error;
  }

  public static GeneratedResult combined(String source) {
    return new GeneratedResult(source, null);
  }

  public static GeneratedResult failed(Throwable error) {
    return new GeneratedResult(null, error);
  }

  /**
   * The test class source; null when the combination failed.
   */
  @Nullable
  public String getSource() {
    return source;
  }

  /**
   * Why the combination failed; null when it succeeded.
   */
  @Nullable
  public Throwable getError() {
    return error;
  }
}
