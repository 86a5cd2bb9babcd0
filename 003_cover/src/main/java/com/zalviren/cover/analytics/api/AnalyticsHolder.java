/*
 * Exposes one process-wide analytics sink. It is fixed to the no-op sink, so anything recorded
 * through it is discarded.
 */
package com.zalviren.cover.analytics.api;

import com.zalviren.cover.analytics.noop.NoOpAnalyticsSink;
import com.zalviren.cover.logging.LogSupport;

import org.slf4j.Logger;

public final class AnalyticsHolder {

  private static final Logger logger = LogSupport.getLogger(AnalyticsHolder.class);

  private AnalyticsHolder() {}

  public static final AnalyticsSink sink = NoOpAnalyticsSink.INSTANCE;
}
