package com.zalviren.cover.logging;

import ch.qos.logback.classic.Level;

import com.zalviren.cover.utils.Configuration2;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public final class LogConfig {

  /**
   * Every lookup is appended, so the same logger can appear many times. That is harmless because
   * applying a level is idempotent. The list is never pruned.
   */
  private static Collection<Logger> loggers = new LinkedList<>();
  /**
   * Empty until setLevel is called. Until then, loggers keep their configured levels.
   */
  private static Optional<LogLevel> level = Optional.empty();

  static {
    // Make sure the directory for log files is picked up from configuration.
    System.setProperty(
        "com.zalviren.logging.directory",
        Configuration2.resolveInDiffblueDirectory(Configuration2.workingDirectory)
            .resolve("log")
            .toAbsolutePath()
            .normalize()
            .toString());
  }

  /**
   * Gets a logger by name, applies the configured level if one is set and remembers the logger so
   * that later level changes apply to it.
   *
   * @param name the logger's name
   * @return the logger
   */
  public static synchronized Logger getLoggerByName(String name) {
    Logger logger = LoggerFactory.getLogger(name);
    applyLevelIfSet(logger);
    loggers.add(logger);
    return logger;
  }

  /**
   * Gets a slf4j logger for the specific class, applies the configured level if one is set and
   * remembers the logger so that later level changes apply to it.
   *
   * @param forClass the class we're getting the logger for
   * @return the slf4j logger where we're supposed to log to
   */
  public static synchronized Logger getLoggerFor(Class<?> forClass) {
    Logger logger = LoggerFactory.getLogger(forClass);
    applyLevelIfSet(logger);
    loggers.add(logger);
    return logger;
  }

  // small helper to get the verbose marker
  public static Marker verboseMarker() {
    return MarkerFactory.getMarker("VERBOSE_INFO");
  }

  public static Marker repeatedMarker() {
    return MarkerFactory.getMarker("REPEATED_MARKER");
  }

  public static synchronized void setLevel(LogLevel newLevel) {
    level = Optional.of(newLevel);
    // The level is reapplied to every logger handed out so far. Loggers obtained later get it
    // through applyLevelIfSet.
    loggers.forEach(LogConfig::applyLevel);
  }

  public static synchronized LogLevel currentLevel() {
    // This lookup itself adds another entry to the loggers list.
    Logger logger = getLoggerByName("com.zalviren");
    if (logger instanceof ch.qos.logback.classic.Logger) {
      ch.qos.logback.classic.Level level =
          ((ch.qos.logback.classic.Logger) logger).getEffectiveLevel();
      if (level != null) {
        // Logback level names such as "WARN" are expected to match LogLevel names.
        return LogLevel.ofName(level.toString());
      }
    }
    // Reached when the logger is not a logback logger or has no effective level.
    return null;
  }

  private static void applyLevelIfSet(Logger logger) {
    if (level.isPresent()) {
      applyLevel(logger);
    }
  }

  private static void applyLevel(Logger logger) {
    if (logger instanceof ch.qos.logback.classic.Logger) {
      ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) logger;
      Level logbackLevel;
      switch (level.get()) {
        case ALL:
          logbackLevel = Level.ALL;
          break;
        case TRACE:
          logbackLevel = Level.TRACE;
          break;
        case DEBUG:
          logbackLevel = Level.DEBUG;
          break;
        case INFO:
          logbackLevel = Level.INFO;
          break;
        case WARN:
          logbackLevel = Level.WARN;
          break;
        case ERROR:
          logbackLevel = Level.ERROR;
          break;
        case OFF:
          logbackLevel = Level.OFF;
          break;
        // Reachable only if LogLevel has a constant not mapped above.
        default:
          throw new IllegalArgumentException("Unrecognized log level " + level.get());
      }
      logbackLogger.setLevel(logbackLevel);
    } else {
      // The warning goes through the very logger whose level could not be set.
      logger.warn(
          "Unable to set log level for logger "
              + logger.getName()
              + " of type "
              + logger.getClass().getName());
    }
  }

  /** Points logback at the logback-off.xml configuration file. */
  public static void disableLogbackConfig() {
    // Takes effect only if set before logback initialises.
    System.setProperty("logback.configurationFile", "logback-off.xml");
  }
}
