/*
 * Immutable snapshot of a named time series: an id, a total duration and an ordered list of
 * segment timings. It is copied from any TimeSeriesView, such as a running builder, or rebuilt
 * from the JSON such a view writes, and both paths reject duplicate segment ids. Equality accepts
 * any TimeSeriesView with the same id, the same total and the same segments in the same order.
 */
package com.zalviren.cover.commons.timing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import com.zalviren.cover.commons.reflect.TimingEntry;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** A time series object is used to track durations with a unique id. */
public final class TimeSeries implements TimeSeriesView {

  private final String id;
  private final long totalDuration;
  private final List<TimingEntry> timeSegments;

  private TimeSeries(String id, long totalDuration, List<TimingEntry> segments) {
    this.id = id;
    this.totalDuration = totalDuration;
    // Copying the list keeps the snapshot unaffected by later changes to the source. The field
    // must be set before the duplicate check, which reads it through getTimeSegments.
    this.timeSegments = new ArrayList<>(segments);
    checkNoDuplicateIds();
  }

  public TimeSeries(TimeSeriesView timeSeriesView) {
    this(
        timeSeriesView.getId(),
        timeSeriesView.getTotalDuration(),
        timeSeriesView.getTimeSegments());
  }

  @Override
  public final String getId() {
    return id;
  }

  @Override
  public final long getTotalDuration() {
    return totalDuration;
  }

  @Override
  public final List<TimingEntry> getTimeSegments() {
    return Collections.unmodifiableList(timeSegments);
  }

  /**
   * Instantiates a time series object from the json representation.
   *
   * @param json json representation.
   * @return the time series object deserialised from {@code json}.
   */
  public static TimeSeries fromJson(JSONObject json) {
    String id = (String) json.get("id");
    // json-simple parses whole numbers as Long, which is what the casts expect; a missing
    // totalDuration unboxes null and throws NullPointerException.
    long totalDuration = (Long) json.get("totalDuration");
    JSONArray jsonTimeSegments = (JSONArray) json.get("timeSegments");
    List<TimingEntry> timeSegments = new ArrayList<>();
    for (Object o : jsonTimeSegments) {
      JSONObject jsonTimeSegment = (JSONObject) o;
      String segmentId = (String) jsonTimeSegment.get("id");
      Long segmentDuration = (Long) jsonTimeSegment.get("duration");
      timeSegments.add(new TimingEntry(segmentId, segmentDuration));
    }
    return new TimeSeries(id, totalDuration, timeSegments);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(id, totalDuration, Objects.hash(timeSegments.toArray()));
  }

  @Override
  public final boolean equals(final Object otherObject) {
    if (this == otherObject) {
      return true;
    }
    if (otherObject == null) {
      return false;
    }
    if (!(otherObject instanceof TimeSeriesView)) {
      return false;
    }

    final TimeSeriesView other = (TimeSeriesView) otherObject;
    if (!this.id.equals(other.getId())) {
      return false;
    }
    if (this.totalDuration != other.getTotalDuration()) {
      return false;
    }
    // Segments compare pairwise in order, so the same entries in a different order are unequal.
    if (!Arrays.equals(this.timeSegments.toArray(), other.getTimeSegments().toArray())) {
      return false;
    }
    return true;
  }

  @Override
  public final String toString() {
    final StringBuilder builder = new StringBuilder();
    builder
        .append("TimeSeries{")
        .append("id=")
        .append(id)
        .append(",totalDuration=")
        .append(getTotal().durationIn(TimeUnit.MILLISECONDS))
        .append(",timeSegments=")
        .append(timeSegments)
        .append("}");
    return builder.toString();
  }
}
