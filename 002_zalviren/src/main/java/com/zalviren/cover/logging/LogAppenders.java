package com.zalviren.cover.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Holds the user and support file appenders.
 */
public class LogAppenders {
  protected final FileAppender<ILoggingEvent> userLog;
  protected final FileAppender<ILoggingEvent> supportLog;

  /**
   * Both appenders must be configured under these names on the com.zalviren logger. A missing one
   * becomes null, and the path methods then throw.
   */
  public static LogAppenders fromConfiguredAppenders() {
    Logger logger = (Logger) LogConfig.getLoggerByName("com.zalviren");

    return new LogAppenders(
        (FileAppender<ILoggingEvent>) logger.getAppender("user-log-appender"),
        (FileAppender<ILoggingEvent>) logger.getAppender("support-log-appender"));
  }

  protected LogAppenders(
      FileAppender<ILoggingEvent> userAppender, FileAppender<ILoggingEvent> supportAppender) {
    userLog = userAppender;
    supportLog = supportAppender;
  }

  /**
   * Resolve the user log file to an absolute path
   *
   * @return absolute path to the user log file
   */
  public final Path userLogPath() {
    // A relative file name resolves against the JVM's working directory.
    return Paths.get(userLog.getFile()).toAbsolutePath();
  }

  /**
   * Resolve the support log file to an absolute path
   *
   * @return absolute path to the support log file
   */
  public final Path supportLogPath() {
    return Paths.get(supportLog.getFile()).toAbsolutePath();
  }
}
