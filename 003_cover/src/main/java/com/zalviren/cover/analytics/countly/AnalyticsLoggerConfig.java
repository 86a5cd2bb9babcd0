package com.zalviren.cover.analytics.countly;

import ly.count.sdk.java.Config;

/**
 * Override to provide custom logger class to ensure that countly errors get logged.
 */
public class AnalyticsLoggerConfig extends Config {

  public AnalyticsLoggerConfig(final String appKey, final String serverUrl) {
    super(appKey, serverUrl);
    // Sets the logger class the SDK builds its logger from; fixed to AnalyticsLogger, which
    // CountlyAnalytics casts the SDK logger to.
    loggerClass = AnalyticsLogger.class;
  }
}
