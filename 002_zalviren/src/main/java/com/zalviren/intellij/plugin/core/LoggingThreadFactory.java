/*
 * Thread factory that names each thread from a prefix and a per-factory counter. It attaches a
 * handler that logs uncaught exceptions at debug level, with the thread, exception, message and
 * stack trace.
 */
package com.zalviren.intellij.plugin.core;

import java.text.MessageFormat;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggingThreadFactory implements ThreadFactory {
    private final String namePrefix;
    private final AtomicInteger threadCount;

    public LoggingThreadFactory() {
        this.namePrefix = "";
        this.threadCount = new AtomicInteger();
    }

    @Deprecated
    public LoggingThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
        this.threadCount = new AtomicInteger();
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        final Thread thread = new Thread(
            runnable,
            String.format("LogErrorsToDebug-%s-%d", namePrefix, threadCount.incrementAndGet()));
        thread.setUncaughtExceptionHandler(new ErrorLoggingHandler());
        return thread;
    }

    private static class ErrorLoggingHandler implements Thread.UncaughtExceptionHandler {
        private Logger logger = LoggerFactory.getLogger(ErrorLoggingHandler.class);

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // Logged at debug level only, so uncaught failures do not show unless debug logging is
            // enabled.
            logger.debug(MessageFormat.format(com.zalviren.intellij.plugin.messages.Messages2.uncaughtExceptionFormat,
                thread, ex, ex.getMessage(), System.lineSeparator(), ExceptionUtils.getStackTrace(ex)));
        }
    }
}
