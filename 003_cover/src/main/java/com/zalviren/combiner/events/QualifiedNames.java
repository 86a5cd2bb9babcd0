package com.zalviren.combiner.events;

import java.time.Instant;
import java.util.Map;

/**
 * One named count that the analytics sinks report, with the time it was taken and its tags.
 */
public final class QualifiedNames {

  public final String name;
  public final int count;
  public final Instant timestamp;
  public final Map<String, String> tags;

  public QualifiedNames(String name, int count, Instant timestamp, Map<String, String> tags) {
    this.name = name;
    this.count = count;
    this.timestamp = timestamp;
    this.tags = tags;
  }
}
