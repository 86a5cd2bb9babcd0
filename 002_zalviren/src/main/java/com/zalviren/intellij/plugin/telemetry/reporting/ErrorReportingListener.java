/*
 * Listens to test-generation events and forwards only internal-failure messages to an
 * ErrorReporter. A skipped class always carries a message, while completed and ended classes
 * forward one only when it is present. Each forwarded message is wrapped in a BaseException and
 * sent with no extra text through the two-argument overload. It is therefore tagged as the
 * internal report type, and its send status is discarded.
 */
package com.zalviren.intellij.plugin.telemetry.reporting;

import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.InternalMessage;
import com.zalviren.cover.message.limitation.ClassLoadingMessage;
import com.zalviren.cover.message.limitation.StaticInitializerMessage;

import java.util.Optional;

// listens to test generation events for reporting internal errors
public final class ErrorReportingListener implements TestGenerationListener {

    private final ErrorReporter reporter;

    public ErrorReportingListener(final ErrorReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public final void onClassSkipped(final ClassUnderTest classUnderTest, final BaseMessage errorMessage) {
        reportIfInternal(errorMessage);
    }

    @Override
    public final void onClassCompleted(final ClassUnderTest classUnderTest, final Optional<BaseMessage> coverageInfo, final boolean testsOutputted) {
        coverageInfo.ifPresent(this::reportIfInternal);
    }

    @Override
    public final void onClassEnded(final ClassUnderTest classUnderTest, final Optional<BaseMessage> optionalMessage, final boolean succeeded) {
        optionalMessage.ifPresent(this::reportIfInternal);
    }

    private void reportIfInternal(BaseMessage message) {
        // Only these three message kinds are reported, and any other BaseMessage is dropped
        // silently.
        if (message instanceof InternalMessage ||
                message instanceof ClassLoadingMessage ||
                message instanceof StaticInitializerMessage) {
            reporter.report(new BaseException(message), null);
        }
    }
}
