/*
 * Declares every event callback as a default method, so an implementer overrides only the events
 * it cares about. All defaults do nothing except onErrorWithCause, which forwards its key and
 * value to onError and drops the throwable. An implementer that overrides only onError therefore
 * also receives errors reported with a cause, without the exception itself.
 */
package com.zalviren.cover.events;

import com.zalviren.cover.analysis.result.AnalyzerResult;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * common interface for receiving events from Cover such as test generation events.
 *
 */
@Deprecated
public interface EventListener {

    default void onStart() {
        //Do nothing
    }

    default void onStop() {
        //Do nothing
    }

    @Deprecated
    default void onMessage(final String key, final String value) {
        //Do nothing
    }

    @Deprecated
    default void onStatus(final String key, final String value, final boolean messageIsFailure) {
        //Do nothing
    }

    @Deprecated
    default void onDebug(final String key, final String value) {
        //Do nothing
    }

    @Deprecated
    default void onError(final String key, final String value) {
        //Do nothing
    }

    @Deprecated
    default void onErrorWithCause(final String key, final String value, final Throwable cause) {
        // Overriding onError alone is enough to see errors with a cause; the throwable is only
        // available to implementers that override this method.
        onError(key, value);
    }

    default void onEnd() {
        //Do nothing
    }

    /**
     * The summary report path is optional; listeners must handle the case where no path is
     * present.
     */
    default void onClassStarted(final Fact<?> fact, final Optional<String> summaryReportPath) {
        //Do nothing
    }

    default void onClassFinished(final Fact<?> fact, final Optional<String> summaryReportPath,
        final BaseMessage skippedMessage) {
        //Do nothing
    }

    default void onClassFailed(final Fact<?> fact, final Optional<String> summaryReportPath,
        final BaseMessage errorMessage) {
        //Do nothing
    }

    /**
     * Both flags arrive together in one call, so a listener sees the logging and session-cache
     * options at the same moment.
     */
    default void onOptionsSet(boolean logToTemp, boolean enableSessionCache) {
        //Do nothing

    }

    default void onClassesFound(List<Member> candidateClasses) {
        //Do nothing
    }

    default void onProgress(String className) {
        //Do nothing
    }

    default void onLineNumbers(Member method, Function<Member, List<Integer>> lineNumbers) {
        //Do nothing
    }

    default void onMethodUntestable(Member method, TestabilityMessage cause) {
        //Do nothing
    }

    default void onClassAnalyzed(ClassUnderTest classInfo, boolean test) {
        //Do nothing
    }

    default void onClassSkipped(ClassUnderTest classInfo, BaseMessage cause) {
        //Do nothing
    }
    default void onTestsWritten(ClassUnderTest classInfo, final Path output) {
        //Do nothing
    }

    default void onAnalysisResult(AnalyzerResult result) {
        //Do nothing
    }

    default void onClassCompleted(ClassUnderTest classInfo, Optional<BaseMessage> cause, boolean skipped) {
        //Do nothing
    }

    default void onWarning(final String key) {
    }

    default void onSessionMessage(final Optional<BaseMessage> baseMessage) {
    }

    default void onComplete() {
    }

    default void onClassBegin(final ClassUnderTest classUnderTest) {
    }

    default void onClassEnded(final ClassUnderTest classUnderTest, final Optional<BaseMessage> errorMessage, final boolean passed) {
    }
}
