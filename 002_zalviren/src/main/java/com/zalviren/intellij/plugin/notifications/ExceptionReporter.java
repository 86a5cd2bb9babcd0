package com.zalviren.intellij.plugin.notifications;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.licensing.LicenseMessage;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import javax.annotation.Nullable;

/**
 * Reports exceptions to the user through an {@link ErrorNotifier}.
 */
public final class ExceptionReporter {

    private final ErrorNotifier notifier;

    /**
     * The service is looked up when the reporter is built, so the application must already exist.
     */
    private TelemetryService telemetry =
                ApplicationManager.getApplication()
                    .getService(TelemetryService.class);

    private final String pluginName;

    /**
     * @param project optional project to report events to
     * @param pluginName plugin name
     */
    public ExceptionReporter(
            final @Nullable Project project,
            final String pluginName
   ) {
        this.notifier = new ErrorNotifier(project);
        this.pluginName = pluginName;
    }

    /**
     * Report any exceptions to the current UI (if available)
     *
     * @param exception to report
     */
    public final void report(final Throwable exception) {
        // A non-BaseException is wrapped with the plugin name so the formatter always gets a base
        // message.
        final BaseException encapsulated =
            exception instanceof BaseException
                ? (BaseException) exception
                : new BaseException(
                    new UnexpectedMessage(
                        pluginName,
                        exception
                    )
                );
        // Such exceptions are also logged and reported through reportFailure. No balloon comes
        // from that call; the error notification below still follows.
        if (!(exception instanceof BaseException)) {
            this.notifier.reportFailure(exception);
        }

        final ExceptionFormatter formatter = ExceptionFormatter.getInstance();
        final String title = formatter.formatMessage(encapsulated.getBaseMessage());
        final String text = formatter.formatPluginDetailHtml(encapsulated.getBaseMessage());
        // Every exception ends in an error notification with a formatted title and HTML detail.
        this.notifier.reportError(title, text);
        // Only the original exception is tested, so a wrapped one never counts as a licensing
        // error.
        if (exception instanceof BaseException &&
                ((BaseException)exception).getBaseMessage() instanceof LicenseMessage) {
            telemetry.getAnalytics()
                    .record(
                        GeneratorUtils.failureMessageWithPrefix(
                            "Licensing Error",
                            ((BaseException)exception).getBaseMessage()
                        )
                    );
        }
    }

    /**
     * Creates a reporter and reports the exception.
     *
     * @param project
     *  the project in which the exception was encountered.
     * @param pluginName
     *  the name of the plugin in which the exception was encountered.
     * @param exception
     *  the error thrown.
     */
    public static void reportError(
            final Project project,
            final String pluginName,
            final Throwable exception) {
        // A new reporter is built per call, with its own ErrorNotifier and hyperlink handler.
        final ExceptionReporter reporter =
                new ExceptionReporter(project, pluginName);
        reporter.report(exception);
    }
}
