package com.zalviren.cover.logging;

/** Receives serialized log events. */
public interface ByteSink {
  /**
   * Forwards the serialized event.
   *
   * @param serializedLog bytes of the serialized log event
   */
  void send(byte[] serializedLog);
}
