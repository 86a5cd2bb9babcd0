package com.zalviren.cover.output;

import com.zalviren.combiner.code.TestCode;

import java.nio.file.Path;
import java.util.Set;

/**
 * Functional interface to support selecting to write a test.
 */
@FunctionalInterface
public interface TestWriter {
  /**
   * Implementations get the known test files and whether this test was merged, and choose how to
   * write it.
   */
  void write(
      Set<Path> existingTests, TestCode testCode, Path targetPath, boolean isMergedTest);
}
