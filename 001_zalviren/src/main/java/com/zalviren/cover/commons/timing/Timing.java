package com.zalviren.cover.commons.timing;

import com.zalviren.cover.commons.reflect.TimingEntry;
import java.util.List;

/**
 * A time series as the client side reads it: a tag, the root (whole measured) duration and the
 * named entries measured inside it. The same data as a {@link TimeSeriesView}, under the names the
 * report listeners use.
 */
public interface Timing extends TimeSeriesView {

  /** The series' tag, e.g. "CSD". */
  default String tag() {
    return getId();
  }

  /** The root duration in nanoseconds. */
  default long totalNanos() {
    return getTotalDuration();
  }

  /** The named entries in the order they were recorded. */
  default List<TimingEntry> entries() {
    return getTimeSegments();
  }

  /** The root duration as an entry ("~total"). */
  default TimingEntry rootEntry() {
    return getTotal();
  }

  /** The sum of the named entries as one entry ("~entries"). */
  default TimingEntry totalEntry() {
    return new TimingEntry(
        "~entries", getTimeSegments().stream().mapToLong(TimingEntry::getDuration).sum());
  }
}
