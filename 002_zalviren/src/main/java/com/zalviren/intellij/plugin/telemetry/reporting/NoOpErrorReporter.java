/*
 * Reporter that never sends anything. Because isTelemetryEnabled always returns false, the
 * inherited canReport is always false whatever the constructor flag, which only feeds
 * isInternalAllowed.
 */
package com.zalviren.intellij.plugin.telemetry.reporting;

import com.zalviren.cover.logging.LogConfig;

import io.sentry.connection.EventSendCallback;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class NoOpErrorReporter implements ErrorReporter {

    private final Logger LOGGER = LogConfig.getLoggerFor(NoOpErrorReporter.class);

    /**
     * Set only by the one-argument constructor and never changed after.
     */
    private boolean telemetryEnabled;

    public NoOpErrorReporter(final boolean telemetryEnabled) {
        this.telemetryEnabled = telemetryEnabled;
    }

    /**
     * Leaves the flag at its default false.
     */
    public NoOpErrorReporter() {
    }

    @Override
    public final void report(@Nullable Throwable throwable,
            @Nullable String description,
            EventSendCallback sendCallback,
            ReportType reportType) {
        // reports nothing
    }

    @Override
    public final boolean isInternalAllowed() {
        return telemetryEnabled;
    }

    @Override
    public final boolean isTelemetryEnabled() {
        return false;
    }
}
