/*
 * Stand-in for the Countly SDK (analytics service; the SDK is not served by a registry): written
 * from the calls of 003's CountlyAnalytics/AnalyticsLoggerConfig, only the members they use.
 */
package ly.count.sdk;

import ly.count.sdk.internal.Log;

/**
 * Settings shared by every Countly SDK: where to send, under which application key, and how to log.
 */
public class ConfigCore {

  /**
   * Lowest level the SDK logs at; OFF logs nothing.
   */
  public enum LoggingLevel { DEBUG, INFO, WARN, ERROR, OFF }

  protected final String serverURL;
  protected final String serverAppKey;
  protected LoggingLevel loggingLevel = LoggingLevel.OFF;
  /**
   * Class of the logger the SDK builds on init; it needs a constructor taking a prefix String.
   */
  protected Class<? extends Log.Logger> loggerClass;

  protected ConfigCore(String serverAppKey, String serverURL) {
    this.serverAppKey = serverAppKey;
    // requests go to serverURL + "/i"
    this.serverURL = serverURL.endsWith("/") ? serverURL.substring(0, serverURL.length() - 1) : serverURL;
  }

  public String getServerURL() {
    return serverURL;
  }

  public String getServerAppKey() {
    return serverAppKey;
  }

  public LoggingLevel getLoggingLevel() {
    return loggingLevel;
  }

  public Class<? extends Log.Logger> getLoggerClass() {
    return loggerClass;
  }
}
