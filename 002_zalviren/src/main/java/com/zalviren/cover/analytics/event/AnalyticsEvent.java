package com.zalviren.cover.analytics.event;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/** An {@link AnalyticsEvent} is a discrete action to record. */
public final class AnalyticsEvent {
  /**
   * The event kind. Event senders compare it to fixed names such as "com.zalviren.cover.load" to
   * choose extra messages.
   */
  public final String name; // the kind of item this event is

  public final Map<String, Object> tags; // key-value pairs describing the event

  public final Duration duration; // the duration of the event

  private int count; // a count of related events

  private Instant timestamp;

  public AnalyticsEvent(
      int count,
      String name,
      Map<String, Object> tags,
      Instant timestamp,
      Duration duration
      ) {
    this.count = count;
    this.name = name;
    // This is a read-only view, so later changes to the caller's map still show through; a null
    // map throws here.
    this.tags = Collections.unmodifiableMap(tags);
    this.timestamp = timestamp;
    this.duration = duration;
  }

  @Override
  public final String toString() {
    final StringBuilder builder = new StringBuilder();
    // Sample output: "load at <timestamp> : count 1 duration PT2S tags a: 1".
    builder.append(this.name).append(" at ").append(timestamp).append(" :");
    builder.append(" count ").append(count);
    builder.append(" duration ").append(duration);
    // Null keys or values print as "null" rather than failing.
    final String tagString =
        tags.entrySet().stream()
            .map(entry -> Objects.toString(entry.getKey()) + ": " + Objects.toString(entry.getValue()))
            .collect(Collectors.joining(", "));
    builder.append(" tags ").append(tagString);

    return builder.toString();
  }
}
