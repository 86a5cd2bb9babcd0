/*
 * Turns errors, warnings and information into log entries and, except for failures, into IDE
 * notifications. Public methods pick a severity and funnel into show, which calls log first. show
 * then builds a notification carrying this instance's hyperlink handler and any actions, posts it
 * to the project's bus or the application bus, and optionally expires it at once. log forwards
 * selected throwables to the telemetry error reporter and writes to both the IntelliJ plugin
 * logger and an SLF4J logger at a level chosen by severity.
 */
package com.zalviren.intellij.plugin.notifications;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.internalexception.InternalMessage;
import com.zalviren.cover.message.limitation.ClassLoadingMessage;
import com.zalviren.cover.message.limitation.StaticInitializerMessage;
import com.zalviren.intellij.plugin.messages.Messages2;
import com.zalviren.intellij.plugin.refactor.dependency.DependencyMatcher;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.zalviren.intellij.plugin.telemetry.reporting.ErrorReporter;
import com.zalviren.intellij.plugin.ui.HyperlinkHandler;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.util.PsiUtilCore;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class ErrorNotifier {

    /**
     * Receives the full joined text, including any stack trace.
     */
    private final static Logger pluginLogger =
            PluginManagerCore.getLogger();

    /**
     * Receives only the title-message line plus the throwable itself.
     */
    private final static org.slf4j.Logger logger =
            LogConfig.getLoggerFor(ErrorNotifier.class);

    private final static String
            notificationGroup = Messages2.NOTIFICATION_GROUP_ID;

    @Nullable
    private final Project project;

    /**
     * Built once in the constructor and shared by every notification this instance posts.
     */
    private final HyperlinkHandler notificationListener;

    enum Severity {

        /**
         * FAILURE maps to the ERROR type, but show returns before building a notification for it,
         * so failures reach only the logs.
         */
        ERROR(NotificationType.ERROR),
        FAILURE(NotificationType.ERROR),
        INFORMATION(NotificationType.INFORMATION),
        WARNING(NotificationType.WARNING);

        private final NotificationType notificationType;

        Severity(final NotificationType notificationType) {
            this.notificationType = notificationType;
        }

        public final NotificationType asNotificationType() {
            return this.notificationType;
        }
    }

    public ErrorNotifier(@Nullable final Project project) {
        this.project = project;
        JavaPsiFacade psiFacade = null;
        if (project != null) {
            psiFacade = JavaPsiFacade.getInstance(project);
        }
        notificationListener = new HyperlinkHandler(
                false, project, psiFacade,
                PsiUtilCore::getVirtualFile,
                FileDocumentManager.getInstance(),
                new DependencyMatcher()
            );
    }

    public final void reportFailure(final Throwable throwable) {
        // The empty message is dropped when the log text is joined, leaving the title and the
        // stack trace.
        report(Severity.FAILURE, Messages2.FAILURE_TITLE, "", throwable);
    }

    public final void reportError(final String title, final String message) {
        this.show(Severity.ERROR, title, message, null, false);
    }

    public final void reportError(final String title, final Throwable throwable) {
        report(Severity.ERROR, title, Messages2.ERROR_MESSAGE, throwable);
    }

    public final void reportError(
            final String title,
            final String message,
            final Throwable throwable) {
        report(Severity.ERROR, title, message, throwable);
    }

    public final void logError(
            final String title,
            final String message,
            final Throwable throwable) {
        // Writes the log entries and the telemetry report only; no notification is built.
        log(Severity.ERROR, title, message, throwable);
    }

    public final void reportWarning(
            final String title,
            final String message,
            final Throwable throwable) {
        report(Severity.WARNING, title, message, throwable);
    }

    public final void notifyInfo(final String title,
                                 final String message, final NotificationAction... actions) {
        report(Severity.INFORMATION, title, message, null, actions);
    }

    public final void notifyInfo(final String title,
                                 final String message, final boolean expiry, final NotificationAction... actions) {
            // Passes expiry through, so when true the notification is expired right after it is
            // posted.
            show(Severity.INFORMATION, title, message, null, expiry, actions);
    }

    private void report(final Severity severity,
                        final String title,
                        final String message,
                        final @Nullable Throwable throwable,
                        final NotificationAction... actions) {
        // Fixes expiry to false, so show does not expire notifications that come through report.
        show(severity, title, message, throwable, false, actions);
    }

    private void show(final Severity severity,
                      final String title,
                      final String message,
                      final @Nullable Throwable throwable,
                      final boolean expiry,
                      final NotificationAction... actions) {
        // Logging comes before the FAILURE check, so failures are still logged and reported.
        log(severity, title, message, throwable);
        if (Severity.FAILURE.equals(severity)) {
            return;
        }
        Notification notification =
                new Notification(
                        notificationGroup,
                        title,
                        truncate(message, 1000),
                        severity.asNotificationType()
                );
        notification.setListener(this.notificationListener);
        notification.whenExpired(() -> { });
        Arrays.stream(actions)
                .forEach(notification::addAction);
        // Any Throwable from posting is logged at debug level and swallowed, and the expire step
        // is then skipped.
        try {
            if (this.project != null) {
                Notifications.Bus.notify(notification, this.project);
            } else {
                Notifications.Bus.notify(notification);
            }
            if(expiry) {
                notification.expire();
            }
        } catch (Throwable e) {
            pluginLogger.debug(
                    MessageFormat.format(
                            Messages2.NOTIFICATION_FAILED_FORMAT,
                            notification
                    ),
                    e
            );
        }
    }

    /**
     * Returns the input untouched when it is shorter than maxLength. Otherwise it finds the last
     * "<a" starting at or before index maxLength+1 and the first "</a>" after it. If that anchor
     * starts before maxLength and closes after maxLength-4, the text from the anchor on is
     * left-padded with maxLength minus anchorStart spaces. For example, a 1200-character input
     * with "<a" at 950 and "</a>" at 1010 yields the first 950 characters, then 50 spaces, then
     * the remaining 250. Any other input comes back unchanged.
     */
    private static String truncate(final String input, final int maxLength) {
        if (input.length() < maxLength) {
            return input;
        }
        // if there is an HTML link in this, try to preserve it
        int anchorStart = input.lastIndexOf(
                "<a",
                (maxLength + 2) - 1
        );
        // When no anchor is found, anchorStart is -1, which indexOf treats as 0, and the guard
        // below then rejects the case.
        int anchorEnd = input.indexOf("</a>", anchorStart);
        int maxSuffixLength = maxLength - anchorStart;
        // if there is a link that is within or immediately before the limit
        if ((anchorStart >= 0) &&
                (anchorEnd > (maxLength - 4)) &&
                (maxSuffixLength > 0)) {
            String prefix = input.substring(0, anchorStart);
            String suffix = input.substring(anchorStart);
            String suffixPadded =
                    StringUtils.leftPad(suffix, suffix.length() + maxSuffixLength);
            return prefix + suffixPadded;
        }
        return input;
    }

    private void log(final Severity severity, final String title,
                     final String message, final @Nullable Throwable throwable) {
        // Sends the throwable to telemetry when its message is an InternalMessage, when it is not
        // a BaseException, or when its base message is a class-loading or static-initializer
        // message. The casts in the last two tests run only for BaseException instances.
        if (BaseException.messageInstanceOf(throwable, InternalMessage.class) ||
                (!(throwable instanceof BaseException)) ||
                ((BaseException)throwable).getBaseMessage() instanceof ClassLoadingMessage ||
                ((BaseException)throwable).getBaseMessage() instanceof StaticInitializerMessage) {
            errorReporter().report(throwable, null);
        }
        // Joins title, message and the describe lines with the platform line separator, skipping
        // null and empty parts. For title Save, an empty message and no throwable, the result is
        // just Save.
        final String logMessage = Stream.of(
                Stream.of(
                        title,
                        message
                ), describe(throwable)
        ).flatMap(it -> it)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining(System.lineSeparator()));
        // String.format renders a null part as the text null, and this line keeps the separator
        // even when the message is empty, as in "Save - ".
        final String logTitle = String.format(
                "%s - %s", title, message
        );
        // FAILURE logs at error level, ERROR and WARNING at warn, and INFORMATION at info; none of
        // the four current constants reaches the default branch.
        switch (severity) {
            case FAILURE:
                pluginLogger.error(logMessage);
                logger.error(logTitle, throwable);
                break;
            case WARNING:
            case ERROR:
                pluginLogger.warn(logMessage);
                logger.warn(logTitle, throwable);
                break;
            case INFORMATION:
                pluginLogger.info(logMessage);
                logger.info(logTitle, throwable);
                break;
            default:
                pluginLogger.trace(logMessage);
                break;
        }
    }

    private static ErrorReporter errorReporter() {
        return ApplicationManager.getApplication()
                .getService(TelemetryService.class)
                .getErrorReporter();
    }

    /*
     * Describes the throwable, if any, for the log.
     */
    private static Stream<String> describe(
            final @Nullable Throwable throwable
    ) {
        if (throwable == null) {
            return Stream.empty();
        }
        final StringWriter writer = new StringWriter();
        final PrintWriter output = new PrintWriter(writer);
        // The stack trace is rendered into a string so it becomes part of the joined log text
        // after the header and the exception message. A null message is dropped later by the
        // isNotEmpty filter.
        throwable.printStackTrace(output);
        return Stream.of(
                Messages2.EXCEPTION_HEADER,
                throwable.getMessage(),
                writer.toString()
        );
    }
}
