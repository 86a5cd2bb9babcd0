/*
 * Plugs into the IDE's error dialog as its submitter: it supplies the action and privacy-notice
 * texts and, on submit, sends each logged event to Sentry through a new SentryErrorReporter.
 * Whether anything is sent depends on the telemetry flag read from the application's
 * TelemetryService at each submit. Each event's send result reaches the IDE's consumer through a
 * ReportSubmitCallback, which falls back to composing a mail when the send fails.
 */
package com.zalviren.intellij.plugin.telemetry.reporting;

import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.intellij.diagnostic.AbstractMessage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.ErrorReportSubmitter;
import com.intellij.openapi.diagnostic.IdeaLoggingEvent;
import com.intellij.util.Consumer;

import java.awt.Component;
import java.text.MessageFormat;

import javax.annotation.Nullable;

public class ErrorReport extends ErrorReportSubmitter {

    @Override
    public String getReportActionText() {
        return Messages2.REPORT_ACTION_TEXT;
    }

    @Override
    public String getPrivacyNoticeText() {
        return MessageFormat.format(
                Messages2.PRIVACY_NOTICE,
                "https://docs.vendor.example/privacy-notice/");
    }

    @Override
    public boolean submit(@Nullable IdeaLoggingEvent[] events,
            @Nullable String additionalInfo,
            Component parentComponent,
            Consumer consumer) {
        // A null array means there is nothing to send, and the dialog still gets true.
        if (events == null) return true;
        TelemetryService telemetryService = ApplicationManager.getApplication().getService(TelemetryService.class);
        // SentryErrorReporter always allows internal reports, so this flag alone decides whether
        // canReport passes.
        boolean isTelemetryConfigured = telemetryService.isTelemetryEnabled();
        ErrorReporter errorReporter = new SentryErrorReporter(isTelemetryConfigured);
        for (IdeaLoggingEvent event : events) {
            Object data = event == null ? null : event.getData();
            // An AbstractMessage payload carries the throwable the IDE recorded, and otherwise the
            // event's own throwable is used. A null event gives null, for which
            // SentryErrorReporter sends no event.
            Throwable throwable = event == null ? null
                    : data instanceof AbstractMessage
                    ? ((AbstractMessage) data).getThrowable()
                    : event.getThrowable();
            // Each event gets its own callback, so each send reports its own status. The mail
            // handler runs only if that send fails.
            errorReporter.report(throwable, additionalInfo, new ReportSubmitCallback(consumer, new MailEventHandler()),
                    ReportType.INTELLIJ_EVENT);
        }
        // True is returned whatever the outcome; the real status goes through the consumer.
        return true;
    }
}
