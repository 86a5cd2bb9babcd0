package com.zalviren.intellij.plugin.writetests;

import com.zalviren.cover.exceptionreporting.MessageVisibility;
import com.zalviren.cover.logging.LogAppenders;
import com.zalviren.cover.logging.LogLevel;
import com.zalviren.cover.report.VerboseTextualReportManager;

import org.slf4j.Logger;

/**
 * Report manager that forwards backend log messages to the slf4j logger of
 * {@link WriteTestsTask}. Messages shown only to support are logged at DEBUG
 * unless their level is WARN or higher.
 */
final class WriteTestsReportManager extends VerboseTextualReportManager {
    WriteTestsReportManager(
        WriteTestsTask writeTestsTask,
        LogAppenders appenders) {
        super(appenders);
    }

    /**
     * Example: a support-only INFO message goes to log.debug, while a support-only ERROR stays at
     * error.
     */
    @Override
    protected final void logMessage(LogLevel level, String message,
                                    MessageVisibility visibility) {
        if (visibility == MessageVisibility.SHOW_SUPPORT_ONLY) {
            // below WARN, support-only messages are logged at debug.
            final LogLevel logLevel =
                level.isGreaterOrEqual(LogLevel.WARN) ? level : LogLevel.DEBUG;
            logToSlf4j(WriteTestsTask.logger, logLevel, message);
            return;
        }
        logToSlf4j(WriteTestsTask.logger, level, message);
    }

    /**
     * Map {@code com.zalviren.cover.logging.LogLevel} to {@code org.slf4j.Logger} method.
     */
    private static void logToSlf4j(Logger log, LogLevel level, String message) {
        // TRACE is dropped. A support-only TRACE message was already raised to DEBUG, so it is
        // logged, while a normal TRACE is not.
        switch (level) {
            case TRACE:
                // not logged
                break;
            case DEBUG:
                log.debug(message);
                break;
            case INFO:
                log.info(message);
                break;
            case WARN:
                log.warn(message);
                break;
            case ERROR:
                log.error(message);
                break;
            default:
                // An unmapped level fails here only when assertions are enabled; otherwise the
                // message is not logged.
                assert false : "log level must map to logging method";
        }
    }
}
