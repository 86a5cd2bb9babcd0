/*
 * Records a test generation run into a report manager and sends one analytics event when the run
 * ends. onClassesFound resets the report manager and stamps the start time. The class and method
 * callbacks that follow forward reasons, skeletons, warnings, line numbers and testability to the
 * manager. On a successful session, onSessionMessage turns the accumulated counts into a
 * key-sorted map and records a timed event. onClassesFound must therefore run before
 * onSessionMessage, or startTime is still null when the duration is taken.
 */
package com.zalviren.cover.events;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.stream.Subscription;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.report.TestGenerationReportManager;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Listener that records the run's results in a {@link TestGenerationReportManager} as the run progresses
 * and sends a summary to an {@link AnalyticsSink}.
 */
public final class ReportingListener implements TestGenerationListener {

    private final TestGenerationReportManager reportManager;
    private final AnalyticsSink writer;
    /**
     * Selects the analytics event key for both the completion event and the failure event.
     */
    private final boolean skeletonMode;
    private Instant startTime;

    public ReportingListener(AnalyticsSink writer, TestGenerationReportManager reportManager, boolean skeletonMode) {
        this.writer = writer;
        this.reportManager = reportManager;
        this.skeletonMode = skeletonMode;
    }

    @Override
    public final void onClassesFound(List<Member> members) {
        // Clears the manager first, so counts from an earlier run do not leak into this run's
        // summary.
        reportManager.clear();
        startTime = Instant.now();
    }

    @Override
    public final void onClassEnded(ClassUnderTest classUnderTest, Optional<BaseMessage> errorMessage, boolean generatedTests) {
        // A reason is stored for every ended class, but a skeleton is recorded only when tests
        // were generated.
        reportManager.recordGroupReason(classUnderTest, errorMessage);
        if (generatedTests) {
            reportManager.recordGroupSkeleton(classUnderTest);
        }
    }

    @Override
    public final void onClassCompleted(ClassUnderTest classUnderTest, Optional<BaseMessage> errorMessage, boolean generatedTests) {
        reportManager.setMethodGroupReason(classUnderTest, errorMessage);
    }

    @Override
    public final void onClassSkipped(ClassUnderTest classUnderTest, BaseMessage message) {
        reportManager.recordGroupWarning(classUnderTest, message);
    }

    @Override
    public final void onLineNumbers(Member member, Function<Member, List<Integer>> lineNumbers) {
        reportManager.setMethodLineNumbers(member, lineNumbers);
    }

    @Override
    public final void onMethodUntestable(Member method, TestabilityMessage testabilityMessage) {
        reportManager.setMethodTestability(method, Optional.of(testabilityMessage));
    }

    @Override
    public final void onSessionMessage(Optional<BaseMessage> errorMessage) {
        // A present error message means the session failed, so no completion event is recorded.
        if (errorMessage.isPresent()) {
            return;
        }
        Duration timeTaken = Duration.between(startTime, Instant.now());

        // TreeMap orders the final map by key, not by insertion; for example,
        // "IncompleteTestsGeneratedCount" comes before "MethodsAnalyzed", and all capitalised keys
        // come before "method-" and "test-".
        Map<String, Long> args = new TreeMap<>();
        // First the reason code counts, sorted by key
        args.putAll(prefixKeys(TestGenerationReportManager.toReasonCodeCounts(reportManager.getRunMethodReasons()), "method-"));
        args.putAll(prefixKeys(TestGenerationReportManager.toReasonCodeCounts(reportManager.getRunTestReasons()), "test-"));
        // Then the counts
        args.put("MethodsAnalyzed", reportManager.getRunMethodsCount());
        args.put("TestsGeneratedCount", reportManager.getRunCompleteTestCount());
        args.put("IncompleteTestsGeneratedCount", reportManager.getRunIncompleteTestCount());
        args.put("SkeletonTestsGeneratedCount", reportManager.getRunSkeletonTestCount());

        if (skeletonMode) {
            // Both events carry the time elapsed since onClassesFound and the same args map.
            writer.record(GeneratorUtils.createTimedMessage("com.zalviren.cover.write-skeleton-tests-complete", timeTaken, args));
        } else {
            writer.record(GeneratorUtils.createTimedMessage("com.zalviren.cover.write-tests-complete", timeTaken, args));
        }
    }

    private static <V> Map<String, V> prefixKeys(Map<String, V> reasonCodes, String prefix) {
        // Keeps each value and prepends the prefix to its key; source keys stay distinct after
        // prefixing because they all get the same prefix.
        return reasonCodes.entrySet().stream().collect(Subscription.toLinkedHashMap(
            en -> prefix + en.getKey(),
            Map.Entry::getValue
        ));
    }

    @Override
    public final void onErrorWithCause(String typeName, String message, Throwable cause) {
        // Only a BaseException supplies a BaseMessage to record; other causes and the typeName and
        // message arguments send nothing.
        if (cause instanceof BaseException) {
            writer.record(GeneratorUtils.failureMessageWithKey(((BaseException) cause).getBaseMessage(),
                skeletonMode ? "com.zalviren.cover.write-skeleton-tests-failure" : "com.zalviren.cover.write-tests-failure"));
        }
    }
}
