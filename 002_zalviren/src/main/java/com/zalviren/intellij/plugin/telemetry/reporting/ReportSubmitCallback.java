/*
 * Adapts Sentry's send outcome to the IDE's report consumer. Success is reported as a new issue,
 * and failure as FAILED followed by the fallback handlers.
 */
package com.zalviren.intellij.plugin.telemetry.reporting;

import com.zalviren.cover.logging.LogConfig;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.intellij.openapi.diagnostic.SubmittedReportInfo;
import com.intellij.util.Consumer;

import io.sentry.connection.EventSendCallback;
import io.sentry.event.Event;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;

// this class is a Sentry EventSendCallback which invokes a consumer with status of report submission
class ReportSubmitCallback implements EventSendCallback {
    private static final Logger LOGGER = LogConfig.getLoggerFor(ReportSubmitCallback.class);

    private final Consumer<SubmittedReportInfo> consumer;
    private final List<EventHandler> handlers;

    ReportSubmitCallback(Consumer<SubmittedReportInfo> consumer, EventHandler... handlers) {
        this.consumer = consumer;
        // The handlers are kept in call order. With none given, a failure only notifies the
        // consumer and logs.
        this.handlers = Arrays.asList(handlers);
    }

    @Override
    public void onFailure(@Nullable Event event, @Nullable Exception exception) {
        // The consumer is told first, so the status is set even when a handler later throws.
        consumer.consume(new SubmittedReportInfo(SubmittedReportInfo.SubmissionStatus.FAILED));
        LOGGER.warn(Messages2.REPORT_SEND_FAILED);
        for (EventHandler handler : handlers) {
            // The first handler that returns true ends the loop; later handlers run only while
            // earlier ones return false.
            if (handler.handle(event)) {
                break;
            }
        }
    }

    @Override
    public void onSuccess(@Nullable Event event) {
        consumer.consume(new SubmittedReportInfo(SubmittedReportInfo.SubmissionStatus.NEW_ISSUE));
    }
}
