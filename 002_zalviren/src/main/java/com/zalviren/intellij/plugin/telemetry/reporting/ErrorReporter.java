/*
 * Contract for sending an error with an optional message. The shorter overloads fill in the
 * internal report type and a callback whose consumer ignores the result. canReport is the gate
 * implementations check: telemetry and internal reporting must both be allowed.
 */
package com.zalviren.intellij.plugin.telemetry.reporting;

import io.sentry.connection.EventSendCallback;

import javax.annotation.Nullable;

public interface ErrorReporter {

    void report(@Nullable Throwable throwable, @Nullable String message,
            EventSendCallback sendCallback, ReportType reportType);

    default void report(@Nullable Throwable throwable, @Nullable String message,
            EventSendCallback sendCallback) {
        report(throwable, message, sendCallback, ReportType.DIFFBLUE_INTERNAL);
    }

    default void report(@Nullable Throwable throwable, @Nullable String message) {
        report(throwable, message, new ReportSubmitCallback(reportInfo -> {
            //no op
        }));
    }

    boolean isInternalAllowed();

    boolean isTelemetryEnabled();

    default boolean canReport() {
        return isTelemetryEnabled() && isInternalAllowed();
    }
}
