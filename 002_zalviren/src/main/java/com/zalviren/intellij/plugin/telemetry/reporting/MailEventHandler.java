/*
 * Fallback for a failed Sentry send: serializes the event to JSON with Jackson and URL-encodes it.
 * It then places the result into the REPORT_MAIL_URI template and asks the desktop to open a mail
 * draft with it.
 */
package com.zalviren.intellij.plugin.telemetry.reporting;

import com.zalviren.cover.logging.LogConfig;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.sentry.event.Event;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public final class MailEventHandler implements EventHandler {
    private static final Logger LOGGER = LogConfig.getLoggerFor(MailEventHandler.class);

    @Override
    public final boolean handle(@Nullable Event event) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            String jsonEvent = mapper.writeValueAsString(event);
            // Encoding keeps the JSON's braces, quotes and spaces from breaking the URI built
            // next.
            String encoded = jsonEvent == null ? "" : URLEncoder.encode(jsonEvent, StandardCharsets.UTF_8.toString());
            URI uri = URI.create(MessageFormat.format(Messages2.REPORT_MAIL_URI, encoded));
            Desktop.getDesktop().mail(uri);
        } catch (IOException e) {
            LOGGER.error(Messages2.REPORT_MAIL_FAILED, e);
            // False lets ReportSubmitCallback try its next handler. An IOException from
            // serializing or from the mail client ends here.
            return false;
        }
        return true;
    }
}
