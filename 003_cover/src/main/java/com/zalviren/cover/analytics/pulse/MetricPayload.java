package com.zalviren.cover.analytics.pulse;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.Map;

/**
 * A single metric with a quantifiable measurement.
 *
 * <p>This class provides context for a quantifiable occurrence.
 */
@JsonNaming(PropertyNamingStrategy.LowerCaseStrategy.class)
public final class MetricPayload {

  public final String domain;
  public final String asset;
  public final String metric;
  public final Number value;
  public final long timestamp;
  public final Map<String, String> tags;

  /**
   * Creates an instance.
   *
   * @param domain the domain this metric reports against
   * @param asset the resource this metric reports against
   * @param metric the name of the metric being measured
   * @param value the quantifiable measurement of this metric
   * @param timestamp the epoch time at which this metric occurred.
   * @param tags contextual tags. must be non-null
   */
  @ConstructorProperties({
    "domain", "asset", "metric", "value", "timestamp", "tags",
  })
  public MetricPayload(final String domain, final String asset,
      final String metric, final Number value,
      final long timestamp, final Map<String, String> tags) {
    this.domain = domain;
    this.asset = asset;
    this.metric = metric;
    this.value = value;
    this.timestamp = timestamp;
    // Rejects a null tag map
    this.tags = Collections.unmodifiableMap(tags);
  }
}
