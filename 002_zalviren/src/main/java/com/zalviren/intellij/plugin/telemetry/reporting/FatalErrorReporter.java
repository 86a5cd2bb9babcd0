package com.zalviren.intellij.plugin.telemetry.reporting;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.logging.Phase;
import com.zalviren.intellij.plugin.telemetry.TelemetryService;
import com.intellij.diagnostic.AbstractMessage;
import com.intellij.diagnostic.MessagePool;
import com.intellij.diagnostic.MessagePoolListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

// custom reporter for reporting FATAL ide errors that originate from the plugin's own code.
@Service
public final class FatalErrorReporter implements MessagePoolListener {

    // called when a new entry is added to the IDE message pool;
    // unread fatal errors with plugin frames are reported.
    @Override
    public final void newEntryAdded() {
        GeneratorUtils.setPhase(Phase.MESSAGING_PHASE);
        ErrorReporter reporter = ApplicationManager.getApplication()
                .getService(TelemetryService.class)
                .getErrorReporter();
        // nothing is sent unless reporting is allowed
        if (!reporter.canReport()) {
            return;
        }
        List<AbstractMessage> entries = MessagePool.getInstance().getFatalErrors(false, false);
        entries.stream()
                .filter(this::hasPluginFrames)
                .filter(Predicate.not(AbstractMessage::isRead)) // skip messages already read
                .filter(Predicate.not(AbstractMessage::isSubmitting)) // skip messages being submitted
                .filter(Predicate.not(AbstractMessage::isSubmitted)) // skip already submitted messages
                .forEach(message -> {
                    message.setRead(true);
                    Throwable throwable = message.getThrowable();
                    String additionalInfo = message.getMessage();
                    reporter.report(throwable, additionalInfo, new ReportSubmitCallback(message::setSubmitted),
                            ReportType.INTELLIJ_EVENT);
                });
    }

    private boolean hasPluginFrames(AbstractMessage abstractMessage) {
        Throwable throwable = abstractMessage.getThrowable();
        return Arrays.stream(throwable.getStackTrace())
                .anyMatch(stackTraceElement -> stackTraceElement.getClassName().contains("com.zalviren"));
    }
}
