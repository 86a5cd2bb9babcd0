package com.zalviren.cover.commons.reflect;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import org.json.simple.JSONObject;

/**
 * One named segment of a time series: an id (tag) and a duration in nanoseconds. Written to JSON
 * as {"id", "duration"}, which {@code TimeSeries.fromJson} reads back.
 */
public final class TimingEntry {

  private final String id;

  private final long duration;

  /** duration is in nanoseconds, as durationIn and toString assume. */
  public TimingEntry(final String id, final long duration) {
    this.id = id;
    this.duration = duration;
  }

  public String getId() {
    return id;
  }

  /** The same as {@link #getId()}. */
  public String tag() {
    return id;
  }

  public long getDuration() {
    return duration;
  }

  /** The duration in nanoseconds, the same as {@link #getDuration()}. */
  public long value() {
    return duration;
  }

  public long durationIn(final TimeUnit unit) {
    // Conversion truncates. For example, 1,999,999 ns in MILLISECONDS is 1.
    return unit.convert(duration, TimeUnit.NANOSECONDS);
  }

  /** The same as {@link #durationIn(TimeUnit)}. */
  public long duration(final TimeUnit unit) {
    return durationIn(unit);
  }

  /** JSONObject is a raw map, hence the unchecked warning. duration is written in nanoseconds. */
  @SuppressWarnings("unchecked")
  public JSONObject toJson() {
    final JSONObject metrics = new JSONObject();
    metrics.put("id", id);
    metrics.put("duration", duration);
    return metrics;
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, duration);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof TimingEntry)) {
      return false;
    }
    final TimingEntry other = (TimingEntry) obj;
    return id.equals(other.id) && duration == other.duration;
  }

  @Override
  public String toString() {
    // Shows milliseconds, unlike toJson which shows nanoseconds.
    return String.format("{id=%s,duration=%d}", id, durationIn(TimeUnit.MILLISECONDS));
  }
}
