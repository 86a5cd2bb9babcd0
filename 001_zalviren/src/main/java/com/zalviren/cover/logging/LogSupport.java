/*
 * Hands out SLF4J loggers and remembers each one, so a minimum level set by setLevelForAll reaches
 * loggers made both before and after that call. The remembered set and the current minimum are
 * shared static state, guarded by the class lock in every public method that touches them. Level
 * changes reach only loggers backed by logback; any other logger gets a warning instead. The class
 * initializer fixes the log directory property before any getLogger call here reaches
 * LoggerFactory.
 */
package com.zalviren.cover.logging;

import ch.qos.logback.classic.Level;

import com.zalviren.cover.util.Configuration2;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Common static helpers for creating loggers and setting their levels.
 */
public final class LogSupport {

  private static final String LOG_DIRECTORY_PROPERTY = "com.zalviren.logging.directory";
  /**
   * Holds loggers in creation order, each kept once, and they stay referenced for the life of the
   * class.
   */
  private static Collection<Logger> loggers = new LinkedHashSet<>();
  /**
   * Empty until setLevelForAll runs; while it is empty, new loggers keep whatever level the
   * configuration gave them.
   */
  private static Optional<LogLevel> minLevel = Optional.empty();

  static {
    // The value is the log folder under the directory Configuration2 resolves from its working
    // directory, made absolute and normalized.
    System.setProperty(
      LOG_DIRECTORY_PROPERTY,
      Configuration2.resolveInDiffblueDirectory(Configuration2.workingDirectory).resolve("log").toAbsolutePath().normalize().toString()
    );
  }

  /**
   * Every logger handed out is remembered so that a later setLevelForAll reaches it. A logger
   * already remembered is kept only once.
   */
  public static synchronized Logger getLogger(final String name) {
    final Logger logger = LoggerFactory.getLogger(name);
    applyLevel(logger);
    loggers.add(logger);
    return logger;
  }

  public static synchronized Logger getLogger(final Class<?> clazz) {
    final Logger logger = LoggerFactory.getLogger(clazz);
    applyLevel(logger);
    loggers.add(logger);
    return logger;
  }

  /**
   * Returns the marker used to tag verbose log events.
   */
  public static Marker getVerboseMarker() {
    return MarkerFactory.getMarker("VERBOSE_INFO");
  }

  /**
   * Returns the marker added to log events that are sent again by {@link WarningRepetitionAppender}.
   */
  public static Marker getRepeatedMarker() {
    return MarkerFactory.getMarker("REPEATED_MARKER");
  }

  /**
   * Set minimum log level for all loggers
   */
  public static synchronized void setLevelForAll(LogLevel level) {
    minLevel = Optional.of(level);
    loggers.forEach(LogSupport::applyLevelTo);
  }

  public static synchronized LogLevel getCurrentLevel() {
    // Goes through getLogger, so this call also registers the com.zalviren logger; its effective
    // level is inherited from ancestors when none is set on it directly.
    final Logger logger = getLogger("com.zalviren");
    if (logger instanceof ch.qos.logback.classic.Logger) {
      final ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) logger;
      final Level logbackMinLevel = logbackLogger.getEffectiveLevel();
      if (logbackMinLevel != null) {
        return LogLevel.ofName(logbackMinLevel.toString());
      }
    }
    // null means the logger is not backed by logback.
    return null;
  }

  private static void applyLevel(Logger logger) {
    if (minLevel.isPresent()) {
      applyLevelTo(logger);
    }
  }

  private static void applyLevelTo(Logger logger) {
    if (logger instanceof ch.qos.logback.classic.Logger) {
      final ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) logger;
      final LogLevel logLevel = minLevel.get();
      final Level logbackMinLevel;
      // Same mapping as LogLevel.toLogbackLevel.
      switch (logLevel) {
        case ALL:
          logbackMinLevel = Level.ALL;
          break;
        case TRACE:
          logbackMinLevel = Level.TRACE;
          break;
        case DEBUG:
          logbackMinLevel = Level.DEBUG;
          break;
        case INFO:
          logbackMinLevel = Level.INFO;
          break;
        case WARN:
          logbackMinLevel = Level.WARN;
          break;
        case ERROR:
          logbackMinLevel = Level.ERROR;
          break;
        case OFF:
          logbackMinLevel = Level.OFF;
          break;
        default:
          throw new IllegalArgumentException("Unrecognized log level " + logLevel);
      }
      logbackLogger.setLevel(logbackMinLevel);
    } else {
      logger.warn("Unable to set log level for logger " + logger.getName() + " of type " + logger.getClass().getName());
    }
  }

  public static void disableConfigurationFile() {
    // Points logback at logback-off.xml; this takes effect only if it is set before logback
    // initializes.
    System.setProperty("logback.configurationFile", "logback-off.xml");
  }
}
