package com.zalviren.fuzztest.shared;

/**
 * A held lock or section that is left by closing it, so it can be used with try-with-resources.
 */
@FunctionalInterface
public interface CriticalSection extends AutoCloseable {

  /**
   * Leaves the section. It must be called once, on the thread that entered it.
   */
  @Override
  void close();
}
