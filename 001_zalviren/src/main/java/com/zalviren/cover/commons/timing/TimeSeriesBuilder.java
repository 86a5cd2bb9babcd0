package com.zalviren.cover.commons.timing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.zalviren.cover.commons.reflect.TimingEntry;

/** Builder for a time series object. */
public final class TimeSeriesBuilder implements TimeSeriesView {

  public TimeSeriesBuilder(String id) {
    this.id = id;
    // The total watch is created but not started here. Callers drive it through getTotalStopwatch.
    total = new SimpleStopwatch(id + "-total");
    // Insertion order is kept, so segments are reported in the order they were first registered.
    segments = new LinkedHashMap<>();
  }

  public final Stopwatch getTotalStopwatch() {
    return this.total;
  }

  /**
   * Begins tracking a specific time segment.
   *
   * @param segmentId unique identifier for the time segment in scope of the time series.
   * @return a stop watch for tracking the time segment.
   * @throws IllegalArgumentException if segment with time segment id already present.
   */
  public final Stopwatch startSegment(String segmentId) {
    // Ids must be unique within the series. The returned watch is registered but not yet started.
    if (segments.containsKey(segmentId)) {
      throw new IllegalArgumentException("TimeSegmentId already present: " + segmentId);
    }
    SimpleStopwatch stopWatch = new SimpleStopwatch(segmentId);
    segments.put(segmentId, stopWatch);
    return stopWatch;
  }

  /**
   * Provides a stopwatch for the segment if available, otherwise creates, registers and returns a
   * new segment.
   *
   * @param segmentId strong identity value to be used as the segment key.
   * @param onMissingSegmentProvider provider to be used if the segment is missing.
   * @return the stopwatch instance related to the given segment id.
   */
  public final Stopwatch getOrCreateSegment(
      String segmentId, Supplier<Stopwatch> onMissingSegmentProvider) {
    // Unlike startSegment, an existing id is not an error. The supplier runs only when the id is
    // absent, and its watch is stored as is.
    return this.segments.computeIfAbsent(segmentId, k -> onMissingSegmentProvider.get());
  }

  /** Id associated with an instance. */
  private final String id;

  @Override
  public final String getId() {
    return this.id;
  }

  /** Total duration for the instance. */
  private final Stopwatch total;

  @Override
  public final long getTotalDuration() {
    return total.getElapsedNanos();
  }

  /** Contains details of any tracked segments. */
  private final Map<String, Stopwatch> segments;

  /** The ids of the segments, in the order they were first registered. */
  public final List<String> segmentNames() {
    return new ArrayList<>(segments.keySet());
  }

  /**
   * @return time segments summary for the duration series.
   */
  @Override
  public final List<TimingEntry> getTimeSegments() {
    // Builds a fresh snapshot on every call, so running segments report growing values.
    List<TimingEntry> summaries = new ArrayList<>();
    for (Map.Entry<String, Stopwatch> segment : segments.entrySet()) {
      summaries.add(
          new TimingEntry(segment.getKey(), segment.getValue().getElapsedNanos()));
    }
    return summaries;
  }
}
