/*
 * Fans out every TestGenerationListener event to the listeners added with addListener, in the
 * order they were added. It also serves as the combination's ErrorReporter, turning its warnings,
 * errors and failed test-class results into the same listener events. Each forwarding method calls
 * the listeners one after another on the calling thread, so an exception thrown by one listener
 * stops delivery to the ones after it. addListener returns this so registrations can be chained.
 */
package com.zalviren.cover.events;

import com.zalviren.combiner.progress.ProgressUpdate;
import com.zalviren.cover.analysis.result.AnalyzerResult;
import com.zalviren.cover.api.ErrorReporter;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.timing.Timing;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.results.TestClassResult;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * accepts and delegates test generation events to several listeners; it also takes what the
 * combination of a run's tests reports
 *
 */
public final class CompositeListener implements TestGenerationListener, ErrorReporter {
    /**
     * Delivery order is insertion order; duplicates are not removed, so a listener added twice
     * gets every event twice. The list has no synchronization, so adding listeners while events
     * are forwarded on another thread is not coordinated.
     */
    private final List<TestGenerationListener> listeners = new ArrayList<>();

    public final CompositeListener addListener(final TestGenerationListener listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * checks if the given class is in the list of listeners
     * @param clz the class to check
     * @return true if such listener is in the list
     */
    public final boolean hasListenerOfType(Class clz) {
        // isInstance also matches subclasses and implementers, so asking for an interface finds
        // any listener that implements it.
        return listeners.stream().anyMatch(clz::isInstance);
    }

    @Override
    public final void onAnalysisResult(AnalyzerResult result) {
        // Every listener receives the same result object; changes one listener makes to it are
        // seen by those after it.
        listeners.forEach(listener -> listener.onAnalysisResult(result));
    }

    @Override
    public final void onItem(final ProgressUpdate item) {
        listeners.forEach(listener -> listener.onItem(item));
    }

    @Override
    public final void onMessage(final String messageKey, final String diff) {
        listeners.forEach(listener -> listener.onMessage(messageKey, diff));
    }

    @Override
    public final void onStatus(final String messageKey, final String cause, final boolean skipped) {
        listeners.forEach(listener -> listener.onStatus(messageKey, cause, skipped));
    }

    @Override
    public final void onError(final String message, final String cause) {
        // Forwards only onError; a listener that handles errors in onErrorWithCause does not see
        // this call.
        listeners.forEach(listener -> listener.onError(message, cause));
    }

    @Override
    public final void onClassesFound(final List<Member> candidateClasses) {
        listeners.forEach(listener -> listener.onClassesFound(candidateClasses));
    }

    @Override
    public final void onProgress(final String className) {
        listeners.forEach(listener -> listener.onProgress(className));
    }

    @Override
    public final void onClassAnalyzed(final ClassUnderTest classInfo, final boolean test) {
        listeners.forEach(listener -> listener.onClassAnalyzed(classInfo, test));
    }

    @Override
    public final void onTestsWritten(ClassUnderTest classInfo, final Path output) {
        listeners.forEach(listener -> listener.onTestsWritten(classInfo, output));
    }
    
    @Override
    public final void onClassCompleted(ClassUnderTest classInfo, final Optional<BaseMessage> cause, boolean skipped) {
        // The skipped flag is passed on unchanged; listeners decide how a skipped class differs
        // from a failed one.
        listeners.forEach(listener -> listener.onClassCompleted(classInfo, cause, skipped));
    }

    @Override
    public final void onWarning(final String message) {
        listeners.forEach(listener -> listener.onWarning(message));
    }
    @Override
    public final void onLineNumbers(final Member method, final Function<Member, List<Integer>> lineNumbers) {
        listeners.forEach(listener -> listener.onLineNumbers(method, lineNumbers));
    }

    @Override
    public final void onMethodUntestable(final Member method, final TestabilityMessage cause) {
        listeners.forEach(listener -> listener.onMethodUntestable(method, cause));
    }

    @Override
    public final void onComplete() {
        listeners.forEach(listener -> listener.onComplete());
    }

    @Override
    public final void onClassBegin(final ClassUnderTest classUnderTest) {
        listeners.forEach(listener -> listener.onClassBegin(classUnderTest));
    }

    @Override
    public final void onClassEnded(final ClassUnderTest classUnderTest, final Optional<BaseMessage> errorMessage,
        final boolean passed) {
        listeners.forEach(listener -> listener.onClassEnded(classUnderTest, errorMessage, passed));
    }

    @Override
    public final void onSessionMessage(final Optional<BaseMessage> baseMessage) {
        listeners.forEach(listener -> listener.onSessionMessage(baseMessage));
    }

    @Override
    public final void onStart() {
        // Start, stop and end carry no arguments and reach listeners in the same order as every
        // other event.
        listeners.forEach(TestGenerationListener::onStart);
    }

    @Override
    public final void onStop() {
        listeners.forEach(TestGenerationListener::onStop);
    }

    @Override
    public final void onClassSkipped(ClassUnderTest classInfo, final BaseMessage cause) {
        listeners.forEach(listener -> listener.onClassSkipped(classInfo, cause));
    }

    @Override
    public final void onEnd() {
        listeners.forEach(TestGenerationListener::onEnd);
    }

    @Override
    public final void onOptionsSet(final boolean logToTemp, final boolean enableSessionCache) {
        listeners.forEach(listener -> listener.onOptionsSet(logToTemp, enableSessionCache));
    }
    @Override
    public final void onMethodItems(final ClassUnderTest classInfo, final List<Timing> methodItems) {
        listeners.forEach(listener -> listener.onMethodItems(classInfo, methodItems));
    }
    @Override
    public final void onErrorWithCause(final String message, final String cause, final Throwable errorWithCause) {
        listeners.forEach(listener -> listener.onErrorWithCause(message, cause, errorWithCause));
    }
    @Override
    public final void onRunFinished() {
        listeners.forEach(listener -> listener.onRunFinished());
    }
    @Override
    public final void onDebug(final String fact, final String transcript) {
        listeners.forEach(listener -> listener.onDebug(fact, transcript));
    }
    @Override
    public final void onClassStarted(final Fact<?> fact, final Optional<String> summaryReport) {
        listeners.forEach(listener -> listener.onClassStarted(fact, summaryReport));
    }
    @Override
    public final void onClassFinished(final Fact<?> fact, final Optional<String> summaryReport, final BaseMessage summary) {
        listeners.forEach(listener -> listener.onClassFinished(fact, summaryReport, summary));
    }
    @Override
    public final void onClassFailed(final Fact<?> fact, final Optional<String> summaryReport, final BaseMessage error) {
        listeners.forEach(listener -> listener.onClassFailed(fact, summaryReport, error));
    }

    /**
     * A report of the run's index, e.g. the time its look-ups took, reaches each listener as a
     * timing of the timed-method group.
     */
    public final void report(final Timing report) {
        // Goes to each listener's onItem directly, the same route progress items take, rather than
        // through this class's own onItem.
        listeners.forEach(listener -> listener.onItem(report));
    }

    /** A warning of the combination, shown as a message with its content. */
    @Override
    public final void reportWarning(final String title, final String content) {
        // The warning's title becomes the message key and its content the second argument.
        onMessage(title, content);
    }

    @Override
    public final void reportError(final String title, final String message) {
        // An error from the combination reaches listeners as a plain onError with title and
        // message.
        onError(title, message);
    }

    /**
     * A test class the combination failed to build reaches the listeners as an error with its
     * cause; a combined one has reached them already from the run's test writer (onAnalysisResult:
     * written, or left to the plug-in to insert) and is not reported again.
     */
    @Override
    public final void reportResult(final TestClassResult result) {
        // Results without an error produce no event here. String.valueOf turns a null error
        // message into the text "null" instead of passing null on.
        if (result.getError() != null) {
            onErrorWithCause(result.getTestClassName(),
                String.valueOf(result.getError().getMessage()), result.getError());
        }
    }
}
