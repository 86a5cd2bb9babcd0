package com.zalviren.cover.analytics.countly;

import ly.count.sdk.internal.Log;
import ly.count.sdk.java.Config;

/**
 * Override to provide custom logger class to ensure that countly errors get logged.
 */
public class AnalyticsLoggerConfig extends Config {
  private final Class<? extends Log.Logger> loggerClass;

  public AnalyticsLoggerConfig(final String appKey, final String serverUrl) {
    super(appKey, serverUrl);
    // Fixed to AnalyticsLogger, which CountlyAnalytics casts the SDK logger to.
    loggerClass = AnalyticsLogger.class;
  }
}
