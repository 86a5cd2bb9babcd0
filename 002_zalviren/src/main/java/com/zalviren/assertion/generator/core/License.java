package com.zalviren.assertion.generator.core;

/**
 * Licence terms of a feature.
 */
public final class License {

  /**
   * How a licensed feature is limited: by time, by subscription, by consumption or not at all. Its
   * toString completes the sentence that starts with the feature's name.
   */
  public interface Type {
  }

  private License() {
  }
}
