/*
 * Stand-in for the Countly SDK (analytics service; the SDK is not served by a registry): written
 * from the calls of 003's CountlyAnalytics, only the members it uses.
 */
package ly.count.sdk.internal;

import ly.count.sdk.ConfigCore;

/**
 * The SDK's own view of a configuration, as Log reads it.
 */
public class InternalConfig {

  private final ConfigCore config;

  public InternalConfig(ConfigCore config) {
    this.config = config;
  }

  public ConfigCore.LoggingLevel getLoggingLevel() {
    return config.getLoggingLevel();
  }

  public Class<? extends Log.Logger> getLoggerClass() {
    return config.getLoggerClass();
  }
}
