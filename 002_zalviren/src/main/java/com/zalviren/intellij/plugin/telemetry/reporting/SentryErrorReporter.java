/*
 * Sends one error to Sentry per report call, building a fresh client for each call and closing it
 * afterwards. The client takes its address from a system property and is given the caller's
 * callback and a SentryContextHelper. It is tagged with a user id, release, report type,
 * environment and optional git tags before the event goes out. A BaseException is sent as a
 * hand-built event listing the exception and its recorded causes. Any other throwable goes through
 * the client's own exception sender, and a null throwable sends nothing.
 */
package com.zalviren.intellij.plugin.telemetry.reporting;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.startup.PluginInfo;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;

import io.sentry.SentryClient;
import io.sentry.SentryClientFactory;
import io.sentry.connection.EventSendCallback;
import io.sentry.context.Context;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.UserBuilder;
import io.sentry.event.interfaces.ExceptionInterface;
import io.sentry.event.interfaces.SentryException;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nullable;

// report internal error data to Sentry
public final class SentryErrorReporter implements ErrorReporter {

    private final Logger LOGGER = PluginManagerCore.getLogger();

    /** System property naming the Sentry address (DSN) the reports go to; this machine by default. */
    public static final String DSN_PROPERTY = "com.zalviren.sentry.dsn";

    /**
     * Fixed at construction. Because isInternalAllowed always returns true, this value alone
     * decides canReport.
     */
    private final boolean telemetryEnabled;

    /**
     * Environment variables copied onto the event as tags of the same name when they are set.
     */
    private final List<String> tagNames = Arrays.asList("DIFFBLUE_GIT_BRANCH", "DIFFBLUE_GIT_SHA");

    public SentryErrorReporter(final boolean telemetryEnabled) {
        this.telemetryEnabled = telemetryEnabled;
    }

    @Override
    public final void report(@Nullable Throwable throwable, @Nullable String message,
            EventSendCallback sendCallback, ReportType reportType) {
        // With telemetry off, no client is created and the callback is never called.
        if (!canReport()) {
            return;
        }
        String releaseVersion = PluginInfo.getVersion();
        // Parsed once here: its version becomes the release, and its channel and commit go into
        // the software context.
        ReleaseVersion version = new ReleaseVersion(releaseVersion);
        SentryClient sentryClient = SentryClientFactory.sentryClient(
                System.getProperty(DSN_PROPERTY, "http://PUBLIC_KEY@localhost:8090/PROJECT_ID"));
        // Everything after client creation sits in the try block, so the connection is closed even
        // when setup or sending throws.
        try {
            sentryClient.setServerName("N/A");
            sentryClient.addEventSendCallback(sendCallback);
            sentryClient.addBuilderHelper(new SentryContextHelper(message, TelemetryService.getIDEVersion(), version));
            Context context = sentryClient.getContext();
            String userId = "UNKNOWN-USER";
            TelemetryService telemetryService = ApplicationManager.getApplication().getService(TelemetryService.class);
            if (telemetryService != null) {
                // Without the service the placeholder id stays. The same id is used as both the id
                // and the username.
                userId = telemetryService.getState().TelemetryId;
            }
            context.setUser(new UserBuilder().setId(userId).setUsername(userId).build());
            sentryClient.setRelease(version.version);
            // For example, a report from the IDE error dialog is tagged error_type=intellij_event.
            sentryClient.addTag(ReportType.TAG_NAME, reportType.toString());
            tagNames.forEach(tagName -> {
                String value = getEnvOrDefault(tagName, null);
                if (value != null) {
                    sentryClient.addTag(tagName, value);
                }
            });
            // The environment defaults to production when the variable is unset or cannot be read.
            sentryClient.setEnvironment(getEnvOrDefault("DIFFBLUE_SENTRY_ENVIRONMENT", "production"));
            if (throwable != null) {
                if (throwable instanceof BaseException) {
                    BaseException exception = (BaseException) throwable;
                    // The deque keeps the exception first and its causes after it, in the order
                    // BaseException returns them.
                    Deque<SentryException> sentryExceptions = buildExceptionChain(exception);
                    sentryClient.sendEvent(
                            new EventBuilder()
                                   .withMessage(exception.getMessage())
                                   .withLevel(Event.Level.ERROR)
                                   .withSentryInterface(new ExceptionInterface(sentryExceptions))
                    );
                } else {
                    sentryClient.sendException(throwable);
                }
            }
        } finally {
            sentryClient.closeConnection();
        }
        // Reached only when nothing above threw, including the null-throwable case where nothing
        // was sent.
        LOGGER.debug(Messages2.REPORT_FINISHED);
    }

    @Nullable
    private String getEnvOrDefault(String name, @Nullable String defaultValue) {
        try {
            String value = System.getenv(name);
            if (value == null) {
                return defaultValue;
            }
            return value;
        } catch (NullPointerException | SecurityException ignore) {
            return defaultValue;
        }
    }

    // turn cause chain into deque of sentry exceptions
    private static Deque<SentryException> buildExceptionChain(final BaseException exception) {
        final Deque<SentryException> sentryExceptions = new ArrayDeque<>();
        // The exception itself is the first entry. For example, an exception with two recorded
        // causes yields a deque of three.
        final SentryException userException = new SentryException(exception, new StackTraceElement[]{}, null);
        sentryExceptions.add(userException);
        List<Pair<String, StackTraceElement[]>> causesAndStacktraces = exception.getCausesWithStacktraces();
        for (Pair<String, StackTraceElement[]> causeAndStackTrace : causesAndStacktraces) {
            // Each cause is only a message and frames, so it is wrapped in a ThrowableWithStack
            // for SentryException to read them from.
            ThrowableWithStack cause = new ThrowableWithStack(
                    causeAndStackTrace.first,
                    causeAndStackTrace.second);
            final SentryException sentryException = new SentryException(cause, new StackTraceElement[]{}, null);
            sentryExceptions.add(sentryException);
        }
        return sentryExceptions;
    }

    @Override
    public final boolean isInternalAllowed() {
        return true;
    }

    @Override
    public final boolean isTelemetryEnabled() {
        return telemetryEnabled;
    }
}
