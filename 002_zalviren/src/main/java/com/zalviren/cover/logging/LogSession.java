/*
 * Opens a logging session that writes to its own timestamped copies of the configured user and
 * support log files while it is open. startSession builds and starts two rolling appenders
 * modelled on the configured ones, the constructor attaches them to the com.zalviren logger next
 * to the existing appenders, and close detaches and stops them.
 */
package com.zalviren.cover.logging;

import ch.qos.logback.classic.Logger;

import com.zalviren.cover.logging.appender.CoverRollingFileAppender;
import com.zalviren.cover.logging.appender.LogAudience;

import java.time.LocalDateTime;

import javax.annotation.WillNotClose;

public final class LogSession extends LogAppenders implements AutoCloseable {
  @WillNotClose
  public static LogSession startSession() {
    // the session's log files are named after the configured ones, suffixed with a timestamp.
    LocalDateTime thisMoment = LocalDateTime.now().withNano(0);
    // withNano(0) drops fractional seconds, and \W strips separators such as dashes and colons,
    // leaving only digits and the T.
    String suffix = "-" + thisMoment.toString().replaceAll("\\W", "") + ".log";
    LogAppenders existingAppenders = LogAppenders.fromConfiguredAppenders();
    CoverRollingFileAppender newUserAppender = new CoverRollingFileAppender();
    newUserAppender.setContext(existingAppenders.userLog.getContext());
    // A file named user.log becomes user-<stamp>.log; a name without a trailing .log is left
    // unchanged, so the session would write to the configured file itself.
    newUserAppender.setFile(existingAppenders.userLog.getFile().replaceFirst("\\.log$", suffix));
    newUserAppender.setAudience(LogAudience.USER);
    newUserAppender.start();

    CoverRollingFileAppender newSupportAppender = new CoverRollingFileAppender();
    newSupportAppender.setContext(existingAppenders.supportLog.getContext());
    newSupportAppender.setFile(
        existingAppenders.supportLog.getFile().replaceFirst("\\.log$", suffix));
    newSupportAppender.setAudience(LogAudience.SUPPORT);
    newSupportAppender.start();

    return new LogSession(newUserAppender, newSupportAppender);
  }

  private LogSession(CoverRollingFileAppender userAppender, CoverRollingFileAppender supportAppender) {
    super(userAppender, supportAppender);
    Logger logger = ((Logger) LogConfig.getLoggerByName("com.zalviren"));
    logger.addAppender(userAppender);
    logger.addAppender(supportAppender);
  }

  /** Detaches the session's appenders and stops them. */
  @Override
  public final void close() {
    Logger logger = (Logger) LogConfig.getLoggerByName("com.zalviren");
    // Detaching first keeps the logger from routing events to these appenders once they are
    // stopped.
    logger.detachAppender(userLog);
    logger.detachAppender(supportLog);
    userLog.stop();
    supportLog.stop();
  }
}
