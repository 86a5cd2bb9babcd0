/*
 * Wraps any throwable as an unchecked exception whose fixed message points the user at the
 * analytics configuration.
 */
package com.zalviren.cover.analytics;

/** Something went wrong with the tracking. */
public final class AnalyticsException extends RuntimeException {

  public AnalyticsException(Throwable throwable) {
    super(
        "A problem occurred sending a message to the analytics server. "
            + "Please check the configuration.",
        throwable);
  }
}
