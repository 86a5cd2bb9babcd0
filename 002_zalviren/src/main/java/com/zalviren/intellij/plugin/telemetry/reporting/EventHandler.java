/*
 * Fallback action run by ReportSubmitCallback on a failed send; returning true stops later
 * handlers.
 */
package com.zalviren.intellij.plugin.telemetry.reporting;

import io.sentry.event.Event;

import javax.annotation.Nullable;

public interface EventHandler {
    boolean handle(@Nullable Event event);
}
