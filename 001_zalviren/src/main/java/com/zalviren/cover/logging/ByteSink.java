package com.zalviren.cover.logging;

/**
 * A sink that can be written bytes
 */
public interface ByteSink {
  /**
   * Writes the bytes to the sink.
   *
   * @param bytes the bytes to write out.
   */
  void write(final byte[] bytes);
}
