/*
 * Runs FuzzTest over the methods under test and converts each fuzz result into one AnalysisResult
 * lazily, through a ResultSpliterator. analyze configures the sandbox policy from the session's
 * configuration, then fuzzes all methods at once while the policy is temporarily relaxed. On each
 * tryAdvance, ScenarioIterator builds a normal result, a skeleton result or both, depending on the
 * skeleton features. mergeTestCases gives both results one shared message list, and pickResult
 * chooses or combines them, so the consumer receives one result per fuzz result. The FuzzSession
 * is shared by the analyzer and its iterator and is closed by the analyzer's close.
 */
package com.zalviren.cover.analysis.dummy;

import com.zalviren.cover.analysis.AnalysisEngine;
import com.zalviren.cover.analysis.AnalysisResult;
import com.zalviren.cover.analysis.AnalysisResult.ErrorResult;
import com.zalviren.cover.analysis.AnalysisResult.SuccessResult;
import com.zalviren.cover.analysis.MethodsUnderTest;
import com.zalviren.cover.analysis.ResultSpliterator;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.timing.TimingReader;
import com.zalviren.cover.commons.util.ExecutionSummary;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.limitation.RequestedSkeletonTestsOnlyMessage;
import com.zalviren.cover.sandbox.execution.TemporarilyRelaxPolicy;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.fuzztest.runner.FuzzResult;
import com.zalviren.fuzztest.runner.FuzzSession;
import com.zalviren.fuzztest.runner.TargetGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Analyzer that delegates the generation to FuzzTest.
 */
public class FuzzTestAnalyzer implements AnalysisEngine {

    /**
     * Shared with ScenarioIterator, which reads its configuration and sandbox flag on every
     * advance.
     */
    private final FuzzSession generator;

    public FuzzTestAnalyzer(Configuration configuration, String adviceFilepath) {
        this(FuzzSession.create(configuration, adviceFilepath));
    }

    private FuzzTestAnalyzer(FuzzSession generator) {
        this.generator = generator;
    }

    @Override
    public final ResultSpliterator analyze(MethodsUnderTest methodsUnderTest) {
        // The policy is configured before fuzzing starts, and the relaxation lasts only until the
        // try block ends, whether fuzz returns or throws.
        UserCodeSecurityManager.INSTANCE.getPolicy()
            .configure(generator.getSettings().getConfiguration());
        List<FuzzResult> results;
        try (TemporarilyRelaxPolicy ignored =
                new TemporarilyRelaxPolicy(generator.isSandboxDisabled())) {
            // All fuzz results are produced here, eagerly; the iterator only converts them one at
            // a time.
            results = generator.fuzz(methodsUnderTest.methods);
        }
        return new ScenarioIterator(results.iterator());
    }

    @Override
    public void close() {
        generator.close();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    final class ScenarioIterator extends ResultSpliterator {

        private final Iterator<FuzzResult> scenarios;

        ScenarioIterator(Iterator<FuzzResult> scenarios) {
            this.scenarios = scenarios;
        }

        /**
         * Builds one result from a fuzz result with the given target factory. A BaseException from
         * the factory becomes an ErrorResult carrying its message, and that message is also
         * recorded as the termination reason; other exceptions propagate. The timings are set in
         * finally on the same statistics object the returned result already holds, so they appear
         * in it whichever branch returned.
         */
        private static AnalysisResult runScenario(
                FuzzResult result,
                Supplier<TargetGroup> getTargetGroup) {
            ExecutionSummary statistics = new ExecutionSummary();
            try {
                TargetGroup targetGroup = getTargetGroup.get();
                // Checked only when assertions are enabled; otherwise an empty target list yields
                // a SuccessResult with no test cases.
                assert !targetGroup.getTargets().isEmpty() :
                        "expected at least one test case from successful scenario execution";
                return new SuccessResult(result.getTarget(), statistics,
                        targetGroup.getTargets(), targetGroup.messages);
            } catch (BaseException ex) {
                BaseMessage failureReason = ex.getBaseMessage();
                AnalysisResult analysisResult = new ErrorResult(result.getTarget(), statistics,
                        failureReason, Collections.emptyList());
                statistics.setTerminationReason(failureReason);
                return analysisResult;
            } finally {
                statistics.setTimings(result.drainDiagnostics().stream()
                        .map(series -> TimingReader.read(series.toJson()))
                        .collect(Collectors.toList()));
            }
        }

        @Override
        public final boolean tryAdvance(Consumer<? super AnalysisResult> action) {
            if (!scenarios.hasNext()) {
                return false;
            }
            // Target creation runs under the same temporary relaxation as the fuzzing in analyze,
            // and the relaxation ends before tryAdvance returns.
            try (TemporarilyRelaxPolicy ignored =
                    new TemporarilyRelaxPolicy(generator.isSandboxDisabled())) {
                FuzzResult fuzzResult = scenarios.next();
                Configuration configuration = generator.getSettings().getConfiguration();

                AnalysisResult normal = null;
                AnalysisResult skeleton = null;
                // Neither flag gives only the normal result, SKELETON_TESTS_AS_FALLBACK alone
                // gives both, and SKELETON_TESTS_ONLY gives only the skeleton whatever the
                // fallback flag says, so at least one of the two is non-null.
                if (!configuration.isEnabled(Feature.SKELETON_TESTS_ONLY)) {
                    normal = runScenario(fuzzResult, fuzzResult::createTargets);
                }
                if (configuration.isEnabled(Feature.SKELETON_TESTS_ONLY) || configuration
                    .isEnabled(Feature.SKELETON_TESTS_AS_FALLBACK)) {
                    skeleton = runScenario(fuzzResult, fuzzResult::createErrorTargets);
                }
                // Merging before picking means whichever result pickResult returns carries the
                // messages of both attempts.
                mergeTestCases(normal, skeleton);
                // Ensure default order of normal over skeleton.
                AnalysisResult result = pickResult(normal, skeleton);
                action.accept(result);
            }
            return true;
        }

        /**
         * No skeleton returns normal; no normal returns skeleton; two errors return normal; a
         * failed skeleton returns normal; a failed normal returns the skeleton with normal's error
         * stamped on each test; two successes return normal with the skeleton tests appended.
         */
        private static AnalysisResult pickResult(AnalysisResult normal, AnalysisResult skeleton) {
            if (skeleton == null) {
                return normal;
            }
            // Reached only when SKELETON_TESTS_ONLY is enabled, since tryAdvance otherwise always
            // builds a normal result; each skeleton test is then marked incomplete with
            // RequestedSkeletonTestsOnlyMessage.
            if (normal == null) {
                if (skeleton instanceof SuccessResult) {
                    ((SuccessResult) skeleton).getResults().forEach(testCase ->
                            testCase.tir.setIncompletenessReason(
                                    Optional.of(new RequestedSkeletonTestsOnlyMessage())));
                }
                return skeleton;
            }
            if (normal instanceof ErrorResult && skeleton instanceof ErrorResult) {
                // Both failed where we prefer the normal result.
                return normal;
            }
            if (skeleton instanceof ErrorResult) {
                // Success so default.
                return normal;
            }
            if (normal instanceof ErrorResult) {
                // Prefer the skeleton result as it was successful with the skeleton attempt.
                BaseMessage message = ((ErrorResult) normal).getMessage();
                // Populate failure reason in all generated tests.
                ((SuccessResult) skeleton)
                    .getResults().forEach(testCase -> testCase.tir.withIncompletenessReason(message));
                return skeleton;
            }
            assert normal.getMethod().equals(skeleton.getMethod()) :
                "Mismatching method groups between normal and skeleton tests.";
            assert normal instanceof SuccessResult && skeleton instanceof SuccessResult :
                    "Expecting both to be an AnalysisResult.Success";
            SuccessResult normalResult = (SuccessResult) normal;
            SuccessResult skeletonResult = (SuccessResult) skeleton;
            // Copy over general failure reason existing on successful results.
            // If there is more than one, use the first one.
            Optional<BaseMessage> maybeError = normalResult.getResults().stream().flatMap(
                    t -> t.tir.getIncompletenessReason().map(Stream::of).orElseGet(Stream::empty))
                .findFirst();
            skeletonResult.getResults().forEach(testCase -> testCase.tir.setIncompletenessReason(maybeError));
            // Combine both normal and skeleton results.
            normalResult.getResults().addAll(skeletonResult.getResults());
            return normalResult;
        }

        @Override
        public final void close() {
            // intentional no-op
        }
    }

    /**
     * Messages are concatenated, normal first and skeleton second. For example, 2 and 3 messages
     * become one list of 5. Both results receive the same list instance, so a later change made
     * through one is seen by the other. Nothing happens if either result is null or both lists are
     * empty.
     */
    static void mergeTestCases(@Nullable AnalysisResult normal,
                               @Nullable AnalysisResult skeleton) {
        if (normal == null || skeleton == null) {
            return;
        }
        List<BaseMessage> normalMessages = normal.getMessages();
        List<BaseMessage> skeletonMessages = skeleton.getMessages();
        if (normalMessages.isEmpty() && skeletonMessages.isEmpty()) {
            return;
        }
        List<BaseMessage> combined = new ArrayList<>();
        combined.addAll(normalMessages);
        combined.addAll(skeletonMessages);
        normal.setMessages(combined);
        skeleton.setMessages(combined);
    }
}
