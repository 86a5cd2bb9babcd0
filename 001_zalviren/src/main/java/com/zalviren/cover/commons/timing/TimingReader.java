package com.zalviren.cover.commons.timing;

import com.zalviren.cover.commons.reflect.TimingEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.simple.JSONObject;

/** An immutable {@link Timing}: a snapshot of a time series, or one read from its JSON form. */
public final class TimingReader implements Timing {

  private final String tag;

  private final long total;

  private final List<TimingEntry> entries;

  /** A series with the given root duration (nanoseconds) and entries. */
  public TimingReader(String tag, long total, List<TimingEntry> entries) {
    this.tag = tag;
    this.total = total;
    this.entries = new ArrayList<>(entries);
    checkNoDuplicateIds();
  }

  /** A series whose root duration is the sum of its entries. */
  public TimingReader(String tag, List<TimingEntry> entries) {
    this(tag, entries.stream().mapToLong(TimingEntry::getDuration).sum(), entries);
  }

  /** Snapshots a series being recorded, e.g. a {@link TimeSeriesBuilder}, at this moment. */
  public TimingReader(TimeSeriesView series) {
    this(series.getId(), series.getTotalDuration(), series.getTimeSegments());
  }

  /** Reads the JSON that {@link TimeSeriesView#toJson()} writes. */
  public static Timing read(JSONObject json) {
    return new TimingReader(TimeSeries.fromJson(json));
  }

  @Override
  public String getId() {
    return tag;
  }

  @Override
  public long getTotalDuration() {
    return total;
  }

  @Override
  public List<TimingEntry> getTimeSegments() {
    return Collections.unmodifiableList(entries);
  }

  @Override
  public String toString() {
    return "Timing{" + tag + "," + getTotal() + "," + entries + "}";
  }
}
