/*
 * Mirrors logback's levels in order from ALL to OFF and converts between the two in both
 * directions.
 */
package com.zalviren.cover.logging;

import ch.qos.logback.classic.Level;

public enum LogLevel {
  ALL,
  TRACE,
  DEBUG,
  INFO,
  WARN,
  ERROR,
  OFF;

  public static LogLevel ofName(String name) {
    // Matching ignores case, so warn gives WARN; an unknown name throws IllegalArgumentException
    // from valueOf.
    return LogLevel.valueOf(name.toUpperCase());
  }

  public final boolean isGreaterOrEqual(LogLevel level) {
    // Compares by declaration order, so WARN.isGreaterOrEqual(INFO) is true and
    // DEBUG.isGreaterOrEqual(INFO) is false.
    return this.ordinal() >= level.ordinal();
  }

  public static LogLevel ofLogbackLevel(Level level) {
    return ofName(level.levelStr);
  }

  public final Level toLogbackLevel() {
    return toLogbackLevel(this);
  }

  public static Level toLogbackLevel(LogLevel logLevel) {
    return switch (logLevel) {
      case ALL -> Level.ALL;
      case TRACE -> Level.TRACE;
      case DEBUG -> Level.DEBUG;
      case INFO -> Level.INFO;
      case WARN -> Level.WARN;
      case ERROR -> Level.ERROR;
      case OFF -> Level.OFF;
      default -> throw new IllegalStateException(
          "Level " + logLevel.name() + " is not mapped to a Logback Level");
    };
  }
}
