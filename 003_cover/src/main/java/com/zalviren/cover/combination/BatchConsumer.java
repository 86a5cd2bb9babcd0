package com.zalviren.cover.combination;

import com.zalviren.cover.results.GeneratedTest;

import java.util.List;

/**
 * Consume a batch of generated tests.
 */
@FunctionalInterface
public interface BatchConsumer {
  /**
   * Receives a whole batch at once rather than one test per call.
   */
  void accept(List<GeneratedTest> batch);
}
