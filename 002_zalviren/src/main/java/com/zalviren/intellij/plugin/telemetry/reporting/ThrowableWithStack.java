/*
 * Throwable that reports a given message and stack trace instead of its own. This lets a recorded
 * cause be handed to code that reads getMessage and getStackTrace.
 */
package com.zalviren.intellij.plugin.telemetry.reporting;

final class ThrowableWithStack extends Throwable {

    private final String message;
    private final StackTraceElement[] stackTrace;

    ThrowableWithStack(final String message, final StackTraceElement[] stackTrace) {
        this.message = message;
        this.stackTrace = stackTrace;
    }

    @Override
    public final String getMessage() {
        return this.message;
    }

    @Override
    public final StackTraceElement[] getStackTrace() {
        return stackTrace;
    }
}
