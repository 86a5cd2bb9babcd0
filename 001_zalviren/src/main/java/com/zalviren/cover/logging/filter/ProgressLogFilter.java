/*
 * Drops log events whose only argument is a ProgressBar, so redrawn progress lines stay out of the
 * file appenders this is attached to.
 */
package com.zalviren.cover.logging.filter;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import com.zalviren.cover.logging.ProgressBar;

/**
 * A filter to not show the progress bar in regular file logs
 */
public final class ProgressLogFilter extends Filter<ILoggingEvent> {
  @Override
  public FilterReply decide(final ILoggingEvent event) {
    // The null checks cover events logged without arguments, and a ProgressBar passed alongside
    // other arguments is still logged.
    if (event != null && event.getArgumentArray() != null
        && event.getArgumentArray().length == 1
        && event.getArgumentArray()[0] instanceof ProgressBar) {
      return FilterReply.DENY;
    }
    // NEUTRAL rather than ACCEPT lets later filters, such as an audience threshold, still decide.
    return FilterReply.NEUTRAL;
  }
}
