/*
 * Adapts the Countly SDK's logger interface onto SLF4J and puts a fixed label before each message.
 * Debug calls build the prefixed text but never forward it, so they produce no output. Every error
 * or wtf call sets a flag that callers read through getErrored.
 */
package com.zalviren.cover.analytics.countly;

import com.zalviren.cover.logging.LogSupport;

import ly.count.sdk.internal.Log;

import org.slf4j.Logger;

public class AnalyticsLogger implements Log.Logger {

  /**
   * Set by any error-level or wtf message and never cleared, so it reports whether an error
   * happened at any point.
   */
  private boolean errored = false;
  private final String prefix;

  public AnalyticsLogger(String prefix) {
    this.prefix = prefix;
  }

  private static final Logger logger = LogSupport.getLogger(AnalyticsLogger.class);

  @Override
  public void d(String s) {
    // The result is discarded, so debug output is dropped.
    prefix(s);
  }

  @Override
  public void d(String s, Throwable throwable) {
    prefix(s);
  }

  public final boolean getErrored() {
    return errored;
  }

  @Override
  public void i(String s) {
    logger.info(prefix(s));
  }

  @Override
  public void i(String s, Throwable throwable) {
    logger.info(prefix(s), throwable);
  }

  @Override
  public void w(String s) {
    logger.warn(prefix(s));
  }

  @Override
  public void w(String s, Throwable throwable) {
    logger.warn(prefix(s), throwable);
  }

  @Override
  public void e(String s) {
    errored = true;
    logger.error(prefix(s));
  }

  @Override
  public void e(String s, Throwable throwable) {
    errored = true;
    logger.error(prefix(s), throwable);
  }


  private String prefix(String s) {
    // With prefix "[X]" and message "ok", returns "[X] ok".
    return prefix + " " + s;
  }

  @Override
  public void wtf(String s) {
    errored = true;
    logger.error(prefix(s));

  }

  @Override
  public void wtf(String s, Throwable throwable) {
    errored = true;
    logger.error(prefix(s), throwable);

  }
}
