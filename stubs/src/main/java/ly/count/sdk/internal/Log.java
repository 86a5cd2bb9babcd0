/*
 * Stand-in for the Countly SDK (analytics service; the SDK is not served by a registry): written
 * from the calls of 003's AnalyticsLogger/CountlyAnalytics, only the members they use.
 */
package ly.count.sdk.internal;

import ly.count.sdk.ConfigCore;

/**
 * The SDK's log: one logger for the process, built on init from the configured logger class.
 */
public class Log {

  /**
   * Receives the SDK's log lines.
   */
  public interface Logger {
    void d(String message);

    void d(String message, Throwable t);

    void i(String message);

    void i(String message, Throwable t);

    void w(String message);

    void w(String message, Throwable t);

    void e(String message);

    void e(String message, Throwable t);

    void wtf(String message);

    void wtf(String message, Throwable t);
  }

  private static Logger logger;
  private static ConfigCore.LoggingLevel level = ConfigCore.LoggingLevel.OFF;

  /**
   * Builds the configured logger, passing it the prefix "[Countly]"; without a logger class the
   * SDK logs nothing.
   */
  public void init(InternalConfig config) {
    level = config.getLoggingLevel();
    Class<? extends Logger> loggerClass = config.getLoggerClass();
    if (loggerClass == null) {
      logger = null;
      return;
    }
    try {
      logger = loggerClass.getConstructor(String.class).newInstance("[Countly]");
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot build the logger " + loggerClass.getName(), e);
    }
  }

  public static void deinit() {
    logger = null;
    level = ConfigCore.LoggingLevel.OFF;
  }

  private static boolean logs(ConfigCore.LoggingLevel at) {
    return logger != null && level != ConfigCore.LoggingLevel.OFF && at.compareTo(level) >= 0;
  }

  public static void w(String message) {
    if (logs(ConfigCore.LoggingLevel.WARN)) {
      logger.w(message);
    }
  }

  public static void e(String message, Throwable t) {
    if (logs(ConfigCore.LoggingLevel.ERROR)) {
      logger.e(message, t);
    }
  }
}
