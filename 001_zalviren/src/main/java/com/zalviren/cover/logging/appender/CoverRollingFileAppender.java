package com.zalviren.cover.logging.appender;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.zalviren.cover.logging.filter.ProgressLogFilter;

import java.util.Objects;

/**
 * A file appender with support for rolling and LogAudience for configuring audience level
 * of logging.
 */
public class CoverRollingFileAppender extends RollingFileAppender<ILoggingEvent> {
  /**
   * The level of filtering before messages are passed on.
   */
  private LogAudience audience;

  /**
   * Sets up an appender that pays heed to the progress log filter.
   */
  public CoverRollingFileAppender() {
    setImmediateFlush(true);
    addFilter(new ProgressLogFilter());
  }

  @Override
  public void start() {
    // The audience must be set before start, or this throws a NullPointerException. Its filters
    // and encoder have to be in place before super.start.
    Objects.requireNonNull(audience).configure(this);
    if (getRollingPolicy() == null) {
      TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
      rollingPolicy.setParent(this);
      // Parent and context are set before start because the policy reads them while starting.
      rollingPolicy.setContext(this.context);
      // For example, "cover.log" becomes "cover.%d.gz", giving daily files that logback gzips
      // because of the .gz suffix.
      String renamePattern = fileName.replaceAll("\\.log$", ".%d.gz");
      rollingPolicy.setFileNamePattern(renamePattern);
      rollingPolicy.start();
      setRollingPolicy(rollingPolicy);
    }
    // Called last, once the encoder and rolling policy exist.
    super.start();
  }

  /**
   * Sets the audience level
   *
   * @param audience the audience level
   */
  public void setAudience(final LogAudience audience) {
    this.audience = audience;
  }
}
