package com.zalviren.cover.logging.appender;

import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

/**
 * An enum to allow various log configuration to be used either for Developers or Users.
 */
public enum LogAudience {
  USER {
    @Override
    public void configure(final FileAppender<ILoggingEvent> appender) {
      // We use a threshold filter rather than an Inclusive filter since we want info
      // level and ABOVE
      final ThresholdFilter filter = new ThresholdFilter();
      filter.setContext(appender.getContext());
      // Events below INFO, that is DEBUG and TRACE, are dropped from user logs.
      filter.setLevel("INFO");
      // Logback filters and encoders only take effect once started.
      filter.start();
      appender.addFilter(filter);

      final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
      encoder.setPattern(TIMESTAMP_PATTERN + " " + LEVEL_PATTERN + PHASE_PATTERN + " "
          + MESSAGE_PATTERN + FILTER_STACK_TRACE_PATTERN + NEWLINE_PATTERN);
      encoder.setContext(appender.getContext());
      encoder.start();
      appender.setEncoder(encoder);
    }
  },
  /**
   * No level filter and no stack-trace filtering here. Every event reaching the appender is
   * written, with its thread and logger name.
   */
  SUPPORT {
    @Override
    public void configure(final FileAppender<ILoggingEvent> appender) {
      final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
      encoder.setPattern(TIMESTAMP_PATTERN + " " + LEVEL_PATTERN + PHASE_PATTERN
          + THREAD_PATTERN + LOGGER_PATTERN + " " + MESSAGE_PATTERN + NEWLINE_PATTERN);
      encoder.setContext(appender.getContext());
      encoder.start();
      appender.setEncoder(encoder);
    }
  };

  /**
   * The string used when including a timestamp
   */
  private static final String TIMESTAMP_PATTERN = "%d{HH:mm:ss.SSS}";

  /**
   * The string used when including a level/severity of log
   */
  private static final String LEVEL_PATTERN = "%-8([%level])";

  /**
   * The string used when including the current phase
   */
  private static final String PHASE_PATTERN = "[%X{phase}]";

  /**
   * The string used when including the current thread
   */
  private static final String THREAD_PATTERN = "[%thread]";

  /**
   * The string used when including name of the Logger
   */
  private static final String LOGGER_PATTERN = "[%logger{16}]";

  /**
   * The string used to denote we want to elide the license key from a log
   */
  private static final String MESSAGE_PATTERN =
      "%replace(%message){'license_key=[-A-Z0-9]{19}','license_key=XXXX-XXXX-XXXX-XXXX'}";

  /**
   * The string used to denote we want to mask packages in stack traces from logs.
   */
  private static final String FILTER_STACK_TRACE_PATTERN = "%filterStackTrace";

  private static final String NEWLINE_PATTERN = "%n";

  /**
   * Configures the LogEncoder and Filter to use on the appender.
   *
   * @param appender the appender to use.
   */
  public abstract void configure(final FileAppender<ILoggingEvent> appender);
}
