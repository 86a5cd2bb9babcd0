package com.zalviren.intellij.plugin.telemetry.reporting;

enum ReportType {
    INTELLIJ_EVENT,
    DIFFBLUE_INTERNAL;

    public static final String TAG_NAME = "error_type";

    @Override
    public final String toString() {
        return name().toLowerCase();
    }
}
