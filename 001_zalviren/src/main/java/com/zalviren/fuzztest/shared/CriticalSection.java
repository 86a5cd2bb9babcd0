package com.zalviren.fuzztest.shared;

/**
 * A held section (a lock, a recording) that is left by closing it, as in try-with-resources. Closing
 * throws no checked exception.
 */
@FunctionalInterface
public interface CriticalSection extends AutoCloseable {

  @Override
  void close();
}
