package com.zalviren.cover.commons.timing;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.zalviren.cover.commons.reflect.TimingEntry;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/** A simple immutable view of a time series. */
public interface TimeSeriesView {

  String getId();

  List<TimingEntry> getTimeSegments();

  long getTotalDuration();

  default TimingEntry getTotal() {
    // Exposes the total as a pseudo-segment with the id "~total".
    return new TimingEntry("~total", getTotalDuration());
  }

  /**
   * Checks there are no duplicate ids within the time series.
   *
   * @throws IllegalArgumentException if there are duplicate ids.
   */
  default void checkNoDuplicateIds() {
    Set<String> duplicates = findDuplicateIds(getTimeSegments());
    if (!duplicates.isEmpty()) {
      throw new IllegalArgumentException("Found duplicate: " + duplicates);
    }
  }

  /** @return a collection of duplicate ids in the time series duration segments. */
  default Set<String> findDuplicateIds(List<TimingEntry> durations) {
    // Each repeated id is reported once, in the order it first repeats. Ids a, b, a, a give {a}.
    final Set<String> duplicates = new LinkedHashSet<>();
    final Set<String> set = new LinkedHashSet<>();

    for (TimingEntry duration : durations) {
      if (set.contains(duration.getId())) {
        duplicates.add(duration.getId());
      }
      set.add(duration.getId());
    }

    return duplicates;
  }

  /**
   * @return a json representation of the time series object.
   */
  default JSONObject toJson() {
    JSONArray jsonTimeSegments = new JSONArray();
    for (TimingEntry timeSegment : getTimeSegments()) {
      jsonTimeSegments.add(timeSegment.toJson());
    }
    JSONObject json = new JSONObject();
    json.put("id", getId());
    // Written as a long, which fromJson reads back as Long.
    json.put("totalDuration", getTotalDuration());
    json.put("timeSegments", jsonTimeSegments);
    return json;
  }
}
