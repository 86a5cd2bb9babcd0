/*
 * Shrinks a Tir by removing one step, class annotation or Spring configuration property at a time,
 * keeping each removal only when a rerun gives the same status and at least the edge coverage of
 * the first run. reduce drives the loop. findNextCandidate builds a copy of currentTir with one
 * element dropped and returns the position to resume from. execute runs that copy on a
 * WorkerThread through executeTir, and ExecutionResult2 decides whether the copy replaces
 * currentTir. An accepted removal resets the search position to zero, a rejected one lets the
 * search continue past it, and the loop ends when no candidate is left.
 */
package com.zalviren.tir;

import com.zalviren.cover.agent.coverage.EdgeCoverage;
import com.zalviren.cover.agent.coverage.EdgeCoverageRuntime;
import com.zalviren.cover.analysis.classes.ClassAnalyzer;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.adt.TypedName;
import com.zalviren.cover.commons.system.Watchdog;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.limitation.TimeoutInArrangeOrActSectionMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.sandbox.execution.WorkerThread;
import com.zalviren.cover.spring.xml.SpringConfigProperties;
import com.zalviren.cover.spring.xml.SpringExecutorFactory;
import com.zalviren.cover.spring.xml.SpringExecutorSettings;
import com.zalviren.tir.context.target.type.TargetClass;
import com.zalviren.tir.execution.TirExecutionResult;
import com.zalviren.tir.execution.TirRunner;
import com.zalviren.tir.execution.executor.StepExecutor;
import com.zalviren.tir.step.ArrayStep;
import com.zalviren.tir.step.BeanStep;
import com.zalviren.tir.step.ConstantStep;
import com.zalviren.tir.step.VariableStep;
import com.zalviren.tir.step.call.ConstructorCallStep;
import com.zalviren.tir.step.call.FactoryCallStep;
import com.zalviren.tir.step.call.LambdaStep;
import com.zalviren.tir.step.call.MethodCallStep;
import com.zalviren.tir.step.call.StaticCallStep;
import com.zalviren.tir.step.core.StatementStep;
import com.zalviren.tir.step.core.Step;
import com.zalviren.tir.step.field.ArrayElementWriteStep;
import com.zalviren.tir.step.field.FieldReadStep;
import com.zalviren.tir.step.field.FieldWriteStep;
import com.zalviren.tir.step.field.ReflectiveFieldWriteStep;
import com.zalviren.tir.step.field.StaticFieldWriteStep;
import com.zalviren.tir.step.mock.MockStep;
import com.zalviren.tir.step.mock.SpyStep;
import com.zalviren.tir.step.mock.StubStep;
import com.zalviren.tir.step.mock.VerifyStep;
import com.zalviren.tir.step.spring.ContextBeanStep;
import com.zalviren.tir.step.spring.ContextInteractionStep;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * reduce updates currentTir, candidateTir and the result fields as it goes, so after reduce
 * returns, the instance holds the reduced Tir and the last accepted run.
 */
@CallsUserCodeUnprotected
public class TirReducer {
    private static final Logger LOG = LogConfig.getLoggerFor(TirReducer.class);
    @Nullable
    private final SpringExecutorSettings executor;
    /**
     * Best Tir so far: replaced by each accepted candidate, and changed directly by the final
     * field and configuration clean-up in reduce.
     */
    private Tir currentTir;
    @Nullable
    private Tir candidateTir;
    /**
     * Run of the last accepted Tir; accept or reject decisions compare against the initial run,
     * not against this one.
     */
    private ExecutionResult2 currentResult;
    private ExecutionResult2 candidateResult;
    /**
     * toString of the element removed by the latest findNextCandidate call, read only by the
     * accept and reject log messages.
     */
    private String lastRemovedDescription;
    private ConfigurationRewriter rewriter = new ConfigurationRewriter();
    /**
     * Taken from the seed's environment at construction and passed to WorkerThread whenever a run
     * starts off a worker thread.
     */
    private final ClassLoader classLoader;
    private final boolean warmUpEnabled;
    /**
     * When true, both the initial run and every coverage-preserving candidate must pass, otherwise
     * reduce throws.
     */
    private final boolean verifyReplay;
    /**
     * Per-run limit, passed to TirRunner in milliseconds and shown in seconds in the timeout
     * error.
     */
    private final Duration timeout;

    /**
     * Stores settings only; nothing runs until reduce. A null executor selects a plain
     * StepExecutor instead of a Spring-based one.
     */
    @DoesNotCallUserCode
    public TirReducer(Tir currentTir, Duration timeout, boolean warmUpFlag, boolean verifyReplayFlag, @Nullable SpringExecutorSettings executor) {
        this.currentTir = currentTir;
        this.timeout = timeout;
        warmUpEnabled = warmUpFlag;
        verifyReplay = verifyReplayFlag;
        this.executor = executor;
        classLoader = currentTir.environment().classLoader();
    }

    /**
     * Returns the same object held in currentTir after reduction. Throws BaseException when the
     * seed run times out, and IllegalStateException when it fails otherwise or, with verifyReplay,
     * does not pass.
     */
    @CallsUserCodeUnprotected
    public final Tir reduce() {
        Objects.requireNonNull(currentTir, "currentTir");
        assert candidateTir == null : "candidateTir should be null";
        int numIterations = 0;
        int originalSizeMetric = currentTir.steps().size();

        if (warmUpEnabled) {
            warmUp();
        }

        // The seed run uses throwExceptions=true so a failure to build the executor propagates
        // instead of becoming a failed result.
        ExecutionResult2 initialResult = execute(currentTir, true);
        Integer.valueOf(initialResult.coverage.size());
        if (initialResult.hasError()) {
            if (initialResult.timedOut()) {
                // Example: a 2500 ms timeout is shown as 2.5, and 1234 ms as 1.234.
                String timeoutStr = new DecimalFormat("#.###").format(timeout.toMillis() / 1000.0F);
                Integer.valueOf(currentTir.steps().size());
                throw new BaseException(new TimeoutInArrangeOrActSectionMessage(timeoutStr));
            }

            throw new IllegalStateException("Unexpected exception during initial TIR execution", initialResult.getError());
        } else {
            initialResult.result.summary();
            initialResult.result.details();
            if (verifyReplay && !initialResult.passed()) {
                throw new IllegalStateException("Input TIR doesn't replay correctly");
            } else {
                currentResult = initialResult;
                // Position in findNextCandidate's numbering: steps first, then class annotations,
                // then properties.
                int rewritePosition = 0;
                log("starting");

                while (true) {
                    while (true) {
                        Watchdog.cancel();
                        // The pair's second value is the position just after the removed element.
                        Pair<Tir, Integer> nextCandidate = findNextCandidate(rewritePosition);
                        if (nextCandidate == null) {
                            candidateTir = null;
                            UsageIndex methodToType = currentTir.usageIndex();
                            // Fields that no step uses are dropped, except fields annotated
                            // MOCK_BEAN, which stay even when unused.
                            currentTir.fields().removeIf(field -> methodToType.usagesOf(field).isEmpty() && !field.hasAnnotation(AnnotationKind.MOCK_BEAN));
                            List beanDefinitions;
                            // For a Spring configuration, the configuration is rewritten from the
                            // BeanSteps that survived the reduction.
                            if (currentTir.configuration() instanceof SpringConfigProperties) {
                                beanDefinitions = new ArrayList();

                                for (Step tirElement : currentTir.steps()) {
                                    Step steps;
                                    if ((steps = tirElement) instanceof BeanStep) {
                                        beanDefinitions.add((BeanStep) steps);
                                    }
                                }

                                SpringConfigProperties springConfigProperties = (SpringConfigProperties) currentTir.configuration();
                                currentTir.setConfiguration(ConfigurationRewriter.rewrite(springConfigProperties, beanDefinitions));
                            }

                            int newSizeMetric = currentTir.steps().size();
                            // Example: 40 steps reduced to 30 gives 10 removed and 25.0%. With 0
                            // original steps, the float division yields NaN.
                            float percentImproved = (float)(originalSizeMetric - newSizeMetric) * 100.0F / (float)originalSizeMetric;
                            log(String.format("done, %d iterations, %d steps removed (%.1f%%)", numIterations, originalSizeMetric - newSizeMetric, percentImproved));

                            return currentTir;
                        }
                        candidateTir = nextCandidate.first;
                        rewritePosition = nextCandidate.second;
                        // throwExceptions=false turns an executor that cannot be built into a
                        // result with empty coverage instead of aborting the reduction.
                        candidateResult = execute(candidateTir, false);
                        ++numIterations;

                        // The candidate needs the seed's status and a superset of the seed's
                        // edges. On rejection, rewritePosition stays past the removed element, so
                        // the next search tries the following one.
                        if (!initialResult.matchesCoverageOf(candidateResult)) {
                            log(String.format("removing '%s' degrades coverage", lastRemovedDescription));
                        } else {
                            if (verifyReplay && !candidateResult.passed()) {
                                throw new IllegalStateException("TIR does not pass anymore");
                            }

                            // Accepting restarts the search at position 0, because removing one
                            // element can leave earlier ones without users.
                            currentTir = (Tir)Objects.requireNonNull(candidateTir);
                            currentResult = candidateResult;
                            log(String.format("removed '%s'", lastRemovedDescription));
                            rewritePosition = 0;
                        }
                    }
                }
            }
        }
    }
    /**
     * Runs the seed up to 3 times, stopping at the first run that does not time out. Since
     * throwExceptions is true, an executor build failure here ends reduce.
     */
    @CallsUserCodeUnprotected
    private void warmUp() {
        // Warmup by repeatedly re-executing the seed until it is no longer timing out.
        ExecutionResult2 result;
        for (
                int i = 0;
                i < 3 && (result = execute(currentTir, true)).timedOut();
                ++i
        ) {
            Integer.valueOf(i);
            Integer.valueOf(3);
        }
    }

    @DoesNotCallUserCode
    private void log(String message) {
        Object[] arrayForFormatting = new Object[]{currentTir.classAnnotations().size(), currentTir.steps().size(), currentResult.coverageCount(), message};
    }

    /**
     * Runs directly when the current thread already is a WorkerThread; otherwise it hands the run
     * to a WorkerThread with the seed's class loader and waits for the result. Runtime exceptions
     * pass through unchanged, and checked ones are wrapped in IllegalStateException.
     */
    @CallsUserCodeUnprotected
    private ExecutionResult2 execute(Tir seedTir, boolean throwExceptions) {
        if (Thread.currentThread() instanceof WorkerThread) {
            return executeTir(seedTir, throwExceptions);
        }
        try {
            return WorkerThread.callWorkerThread(classLoader, () -> executeTir(seedTir, throwExceptions));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unexpected exception from Tir execution", e);
        }
    }

    @CallsUserCodeUnprotected
    private ExecutionResult2 executeTir(Tir seedTir, boolean throwExceptions) {
        StepExecutor executor;
        try {
            TargetClass targetClass = seedTir.target().targetClass();
            // Null Spring settings give a StepExecutor for the target class. Otherwise a Spring
            // executor is built from the Tir's context definition and configuration, using the
            // target class's own loader.
            executor = this.executor == null ? StepExecutor.create(targetClass.javaClass()) : (new SpringExecutorFactory(this.executor, targetClass.javaClass().getClassLoader())).create(seedTir.contextDefinition(), seedTir.configuration(), targetClass, new ClassAnalyzer(targetClass.javaClass()));
        } catch (BaseException e) {
            if (throwExceptions) {
                throw e;
            }
            // With exceptions not thrown, a build failure becomes a result holding the exception
            // and empty coverage.
            return new ExecutionResult2(new TirExecutionResult(e), new EdgeCoverage());
        }
        // Counters are reset before the run so the copy taken afterwards holds only this run's
        // edges.
        EdgeCoverageRuntime.reset();
        TirExecutionResult result = TirRunner.run(seedTir, -1, executor, false, false, true, true, timeout.toMillis());
        // Coverage is kept only for passing runs; a failing run reports empty coverage.
        EdgeCoverage coverage = result.passed() ? EdgeCoverageRuntime.getPathCounters().getImmutableCopy() : new EdgeCoverage();
        return new ExecutionResult2(result, coverage);
    }

    /**
     * Positions cover the steps first, then the class annotations, then the Spring configuration properties.
     */
    @Nullable
    @DoesNotCallUserCode
    private Pair<Tir, Integer> findNextCandidate(int initialPosition) {
        // Drop definition steps that nothing uses any more, repeating until nothing changes
        while (true) {
            // The usage index is rebuilt after every removal, so later checks see current usages.
            // The outer loop repeats the pass until it removes nothing, which catches definitions
            // earlier in the list that only a removed step used.
            UsageIndex typeHierarchy = currentTir.usageIndex();
            List tirStepsToExplore = currentTir.steps().asList();
            int stepIndex = 0;
            boolean removedAll = false;
            while (stepIndex < tirStepsToExplore.size()) {
                Step step = (Step) tirStepsToExplore.get(stepIndex);
                // Only definition kinds are cleaned here, and an unused one is removed without any
                // run to check coverage.
                boolean cleanableStep = step instanceof ConstantStep || step instanceof VariableStep || step instanceof ConstructorCallStep || step instanceof StaticCallStep || step instanceof FactoryCallStep || step instanceof LambdaStep || step instanceof FieldReadStep || step instanceof MockStep || step instanceof SpyStep || step instanceof ArrayStep || step instanceof ContextBeanStep || step instanceof BeanStep;
                if (cleanableStep && typeHierarchy.usagesOf(step).isEmpty()) {
                    // stepIndex is not advanced because the following step has shifted into this
                    // slot.
                    tirStepsToExplore.remove(stepIndex);
                    typeHierarchy = currentTir.usageIndex();
                    removedAll = true;
                    continue;
                }
                stepIndex++;
            }
            if (!removedAll) {
                break;
            }
            // Any clean-up changes the numbering, so the search restarts from position 0.
            initialPosition = 0;
        }

        UsageIndex typeHierarchy = currentTir.usageIndex();
        int stepCount = currentTir.steps().size();
        if (initialPosition < stepCount) {
            for (int index = initialPosition; index < stepCount; index++) {
                Step step = (Step) currentTir.steps().asList().get(index);
                Tir candidate;
                // Only statement-like steps (calls, writes, stubs, verifies, context interactions)
                // are tried, and only when they are not retained and no other step uses them.
                if (!(step instanceof StatementStep) && !(step instanceof MethodCallStep) && !(step instanceof FieldWriteStep) && !(step instanceof StaticFieldWriteStep) && !(step instanceof ArrayElementWriteStep) && !(step instanceof ReflectiveFieldWriteStep) && !(step instanceof StubStep) && !(step instanceof VerifyStep) && !(step instanceof ContextInteractionStep)) {
                    candidate = null;
                } else if (currentTir.retainedSteps().contains(step)) {
                    candidate = null;
                } else if (!typeHierarchy.usagesOf(step).isEmpty()) {
                    candidate = null;
                } else {
                    candidate = currentTir.copy();
                    candidate.steps().asList().remove(index);
                    lastRemovedDescription = step.toString();
                }

                if (candidate != null) {
                    // Example: resuming at position 4 with step 4 removable returns the copy and
                    // 5, so a rejection resumes at step 5.
                    return Pair.of(candidate, index + 1);
                }
            }
            // Positions below stepCount are used up; the search continues in the annotation range.
            initialPosition = stepCount;
        }

        int numMocks = currentTir.classAnnotations().size();
        for (int index = initialPosition; index < numMocks + stepCount; index++) {
            // Example: with 10 steps, position 12 maps to class annotation 2.
            int annotationIndex = index - stepCount;
            assert annotationIndex >= 0 : String.format("Expected index >= 0 but was %d", annotationIndex);
            assert annotationIndex < currentTir.classAnnotations().size() : String.format("Expected index < number of class annotations but index = %d and number of class annotations = %d", annotationIndex, currentTir.classAnnotations().size());

            AnnotationKind annotation = ((ClassAnnotation) currentTir.classAnnotations().get(annotationIndex)).kind();
            Tir candidate;
            // Only TEST_PROPERTY_SOURCE and PROPERTY_SOURCE annotations are candidates; other
            // kinds are skipped.
            if (!AnnotationKind.TEST_PROPERTY_SOURCE.equals(annotation) && !AnnotationKind.PROPERTY_SOURCE.equals(annotation)) {
                candidate = null;
            } else {
                candidate = currentTir.copy();
                lastRemovedDescription = ((ClassAnnotation) candidate.classAnnotations().remove(annotationIndex)).toString();
            }

            if (candidate != null) {
                return Pair.of(candidate, index + 1);
            }
        }

        // Example: with 10 steps, 2 annotations, 3 config properties and 4 bean properties,
        // position 15 gives propertyIndex 3. That is past the config properties, so bean property
        // 0 is removed and 16 is returned. Unlike the earlier ranges, only this one index is tried
        // per call.
        int propertyIndex = Math.max(initialPosition - numMocks - stepCount, 0);
        Optional speculate = TypedName.instanceFilter(currentTir.configuration(), SpringConfigProperties.class).flatMap((properties) -> {
            int configPropertySpeculationIndex = propertyIndex;
            SpringConfigProperties springConfigProperties = (SpringConfigProperties) properties;
            // Config properties are numbered first, and bean properties follow them.
            if (configPropertySpeculationIndex < springConfigProperties.configProperties().size()) {
                ArrayList tirIdsCopy = new ArrayList<>(springConfigProperties.configProperties());
                tirIdsCopy.remove(configPropertySpeculationIndex);
                return Optional.of(springConfigProperties.withConfigProperties(tirIdsCopy));
            } else {
                int beanPropertySpeculationIndex;
                if ((beanPropertySpeculationIndex = configPropertySpeculationIndex - springConfigProperties.configProperties().size()) < springConfigProperties.beanProperties().size()) {
                    ArrayList tirIdsCopy = new ArrayList<>(springConfigProperties.beanProperties());
                    tirIdsCopy.remove(beanPropertySpeculationIndex);
                    return Optional.of(springConfigProperties.withBeanProperties(tirIdsCopy));
                } else {
                    // Past both property lists no candidate remains.
                    return Optional.empty();
                }
            }
        });
        if (speculate.isPresent()) {
            Tir candidate = currentTir.copy();
            candidate.setConfiguration((TirConfiguration) speculate.get());
            return Pair.of(candidate, propertyIndex + numMocks + stepCount + 1);
        }
        // null tells reduce that nothing is left to try.
        return null;
    }

    /**
     * Pairs one run's TirExecutionResult with the edge coverage collected for it, which is empty
     * when the run did not pass.
     */
    static final class ExecutionResult2 {
        protected TirExecutionResult result;
        protected EdgeCoverage coverage;

        public ExecutionResult2(TirExecutionResult result, EdgeCoverage coverage) {
            this.result = result;
            this.coverage = coverage;
        }

        /**
         * True when both runs ended with the same status and other covers every edge this one
         * covers; other may cover more. Example: this {a,b} against other {a,b,c} matches, while
         * other {a} does not.
         */
        public final boolean matchesCoverageOf(ExecutionResult2 other) {
            return this.result.status() == other.result.status() && other.coverage.containsAll(this.coverage);
        }

        public final boolean passed() {
            return this.result.passed();
        }

        public final int coverageCount() {
            return this.coverage.size();
        }

        public final Exception getError() {
            return this.result.exception;
        }

        public final boolean hasError() {
            return (result.exception != null);
        }

        /**
         * A run counts as timed out only when its recorded exception is a TimeoutException.
         */
        public final boolean timedOut() {
            return hasError() && result.exception instanceof TimeoutException;
        }
    }
}
