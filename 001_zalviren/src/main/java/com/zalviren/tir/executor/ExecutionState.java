/*
 * Holds the mutable record of one TIR run. TirExecutor creates it, step execution fills in step
 * values, thrown exceptions, the failing step and the success flag, and toResult then packs these
 * fields into an ExecutionResult. The map and sets are passed to the result by reference, so later
 * writes to them would still show there.
 */
package com.zalviren.tir.executor;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.fuzztest.shared.proxy.mockito.IMockedStatic;
import com.zalviren.tir.Tir;
import com.zalviren.tir.mocking.InvocationHelper;
import com.zalviren.tir.mocking.LifecycleHarness;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents the state associated with running a TIR. This state gets
 * populated as the active steps are getting executed, and it keeps
 * track of data such as the values associated with each executed
 * step.
 */
final class ExecutionState {
    public final InvocationHelper backend;
    public final LifecycleHarness tracker;

    public final Map<Step, Object> valuesByStep;
    public final Set<ActStep> actStatements;
    public final Set<Step> assertionTargets;

    /**
     * Static mocks opened during the run; both executor entry points close each one in their
     * finally block.
     */
    public final List<IMockedStatic<?>> mocks = new ArrayList<>();
    public ClassLoader classLoader;

    public Object returnValue;
    public Throwable mutThrowable;
    public Throwable arrangeThrowable;

    /**
     * The step at which execution stopped because of a failure.
     */
    public Step failingStep;

    public boolean succeeded;
    public boolean ignoreFailures;

    public Exception executorException;
    public boolean actStarted;

    public boolean nullPointerCaught = false;

    /**
     * Needs at least one act step: the first act step's declaring class gives the package name set
     * as caller package on the backend, and get(0) throws on an empty act list.
     */
    public ExecutionState(final Tir tir,
                          final InvocationHelper backend,
                          final boolean trackAssertions) {
        this.backend = backend;
        this.backend.setCallerPackage(ClassNames.getPackageName(tir.getActSteps()
                                                         .get(0).getInvocation().getExecutable().getDeclaringClass().getName()));
        this.tracker = new LifecycleHarness(tir);
        this.valuesByStep = new LinkedHashMap<>();
        this.actStatements = new LinkedHashSet<>(tir.getActSteps());
        // Stays null when trackAssertions is false; ExecutionResult turns a null here into an
        // empty failed-assertion set.
        this.assertionTargets = trackAssertions ? new LinkedHashSet<>() : null;
        // Starts true; the step loop in TirExecutor stops and records failingStep as soon as a
        // step sets it to false.
        this.succeeded = true;
        this.actStarted = false;
    }

    public final ExecutionResult toResult() {
        return new ExecutionResult(valuesByStep,
                                   actStatements,
                                   assertionTargets,
                                   returnValue,
                                   mutThrowable,
                                   arrangeThrowable,
                                   failingStep, executorException,
                                   succeeded,
                                   nullPointerCaught);
    }
}
