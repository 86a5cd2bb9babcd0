/*
 * Error kinds sent as a Sentry tag named by TAG_NAME; toString lowercases them, e.g.
 * intellij_event.
 */
package com.zalviren.intellij.plugin.telemetry.reporting;

import java.util.Locale;

enum ReportType {
    INTELLIJ_EVENT,
    DIFFBLUE_INTERNAL;

    public static final String TAG_NAME = "error_type";

    @Override
    public final String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
