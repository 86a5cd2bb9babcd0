/*
 * Adapts an Slf4j logger to the LoggerProxy interface. A static factory obtains the logger for a
 * class once, at construction. Debug, info, warn and error calls pass through to it unchanged,
 * while every trace overload does nothing.
 */
package com.zalviren.cover.spring;

import com.zalviren.cover.logging.LogSupport;
import com.zalviren.fuzztest.shared.proxy.LoggerProxy;

import org.slf4j.Logger;

/**
 * Wraps a Slf4j Logger but implements the LoggerProxy API.
 */
public final class Slf4jLoggerProxy implements LoggerProxy {
  /**
   * Set once in the constructor and never reassigned; every forwarding method reads it.
   */
  private Logger delegate;

  private Slf4jLoggerProxy(final Class<?> cls) {
    delegate = LogSupport.getLogger(cls);
  }

  /**
   * The constructor is private, so this is the only way to get an instance, and each call makes a
   * new proxy.
   */
  public static LoggerProxy create(final Class<?> cls) {
    return new Slf4jLoggerProxy(cls);
  }

  @Override
  public final void debug(
          final String message,
          final Throwable throwable) {
    delegate.debug(message, throwable);
  }

  @Override
  public final void debug(final String message, final Object... parameters) {
    // The parameters array goes to Slf4j as varargs, so the placeholders in the message are filled
    // by Slf4j's own formatting.
    delegate.debug(message, parameters);
  }

  @Override
  public final void debug(final String message) {
    delegate.debug(message);
  }

  /**
   * Trace calls are dropped before they reach the logger, so turning on trace level in the Slf4j
   * configuration has no effect through this proxy.
   */
  @Override
  public final void trace(
          final String message,
          final Throwable throwable) {
    // Trace output is discarded.
  }

  @Override
  public final void trace(final String message, final Object... parameters) {
    // Trace output is discarded.
  }

  @Override
  public final void trace(final String message) {
    // Trace output is discarded.
  }

  /**
   * The Throwable overloads keep the exception apart from the message, so Slf4j can log its stack
   * trace.
   */
  @Override
  public final void info(
          final String message,
          final Throwable throwable) {
    delegate.info(message, throwable);
  }

  @Override
  public final void info(final String message, final Object... parameters) {
    delegate.info(message, parameters);
  }

  @Override
  public final void info(final String message) {
    delegate.info(message);
  }

  @Override
  public final void warn(
          final String message,
          final Throwable throwable) {
    delegate.warn(message, throwable);
  }

  @Override
  public final void warn(final String message, final Object... parameters) {
    delegate.warn(message, parameters);
  }

  @Override
  public final void warn(final String message) {
    delegate.warn(message);
  }

  @Override
  public final void error(
          final String message,
          final Throwable throwable) {
    delegate.error(message, throwable);
  }

  @Override
  public final void error(final String message, final Object... parameters) {
    delegate.error(message, parameters);
  }

  @Override
  public final void error(final String message) {
    delegate.error(message);
  }
}
