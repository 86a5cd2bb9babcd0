package com.zalviren.cover.commons.timing;

import java.util.function.Consumer;

/** A callback function for completed time series objects. */
@FunctionalInterface
public interface TimeSeriesConsumer extends Consumer<TimeSeriesView> {
  /**
   * Notifies the consumer of a new completed time series.
   *
   * @param timeSeries completed time series.
   */
  @Override
  void accept(TimeSeriesView timeSeries);
}
