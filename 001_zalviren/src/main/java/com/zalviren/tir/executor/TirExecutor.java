package com.zalviren.tir.executor;

import com.zalviren.cover.agent.ThreadStoppingAndExceptionHandlingRuntime;
import com.zalviren.cover.agent.coverage.BlockCoverageRuntime;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.ExceptionHandler;
import com.zalviren.cover.sandbox.execution.SafeTimedExecutor;
import com.zalviren.cover.sandbox.guard.Sandbox;
import com.zalviren.fuzztest.shared.proxy.mockito.IMockedStatic;
import com.zalviren.fuzztest.shared.proxy.spring.MockInvocationRecorder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.mocking.InvocationHelper;
import com.zalviren.tir.expression.step.Step;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.MDC;

/**
 * Utility functions to run a TIR.
 *
 * Provides execute() and executeWithTimeout(); the latter runs the
 * TIR in a {@link SafeTimedExecutor} with a timeout.
 */
public final class TirExecutor {
    private static final Logger log =
        LogSupport.getLogger(TirExecutor.class);

    /**
     * Runs the given {@link Tir} with the given {@link
     * InvocationHelper} and timeout.
     *
     * @param tir the TIR to be executed
     * @param stepCount the number of steps to execute (-1 indicates all)
     * @param backend the invocation helper used for mocking
     * @param executeInCGLibHelperContext if {@code true}, the act step is
     *                                    executed in the CGLib helper context
     * @param trackAssertions if {@code true}, executing assertion
     *                        steps will add an entry in {@link
     *                        ExecutionResult#failedAssertions}
     * @param resetCoverage if {@code true}, coverage is reset right before
     *                      the act step, or at the end if the act step
     *                      was not reached
     * @param recordInvocations if {@code true}, record all invocations
     *                          on the active {@link
     *                          MockInvocationRecorder}
     * @param timeoutMillis the execution is cancelled after this
     *                      many milliseconds
     * @return an {@link ExecutionResult} object containing the
     * execution results.
     */
    @CallsUserCodeUnprotected
    public static ExecutionResult executeWithTimeout(final Tir tir,
                                                     final int stepCount,
                                                     final InvocationHelper backend,
                                                     final boolean executeInCGLibHelperContext,
                                                     final boolean trackAssertions,
                                                     final boolean resetCoverage,
                                                     final boolean recordInvocations,
                                                     final long timeoutMillis) {
        // Created before the try so the finally block can always close any mocks it collected.
        final ExecutionState state = new ExecutionState(tir, backend, trackAssertions);

        // Record all invocations if required
        final MockInvocationRecorder invocationRecorder =
            backend.getInvocationRecorder();
        // Verify steps need the recorded invocations even when recordInvocations is false.
        final boolean recordVerification = tir.hasVerifyStep();
        try {
            if (recordInvocations || recordVerification) {
                invocationRecorder.startRecording();
            }

            // Execute the test, capturing any executor exceptions.
            ExecutionResult executionResult = null;
            // Keeps the exception thrown inside executeSteps. ExecutionException is unwrapped,
            // while Errors are rethrown rather than captured.
            final ExceptionCapture<ExecutionResult> exceptionHandler =
                new ExceptionCapture<>();
            // If executeSteps completes, the SafeTimedExecutor returns its
            // execution result. Otherwise, it returns the specified default.
            executionResult =
                SafeTimedExecutor.run(timeoutMillis,
                                      () -> executeSteps(state,
                                                        tir,
                                                        stepCount,
                                                        executeInCGLibHelperContext,
                                                        resetCoverage),
                        // Captures the exception thrown within executeSteps.
                                      exceptionHandler,
                        // Default value if execution does not complete.
                                      null);
            // A null result means executeSteps did not complete. capturedException stays null if
            // no Exception was captured.
            if (executionResult == null) {
                // Record the executor exception and mark execution as failed.
                state.executorException = exceptionHandler.capturedException;
                state.succeeded = false;
            }
            // The state is shared with executeSteps, so values and steps recorded before a failure
            // are kept in this result.
            return state.toResult();
        } finally {
            // Same condition as the start, so stopRecording is called only when startRecording
            // was.
            if (recordInvocations || recordVerification) {
                invocationRecorder.stopRecording();
            }
            // Don't leak any mocks
            for (final IMockedStatic<?> mock : state.mocks) {
                // Runs even when execution throws, so static mocks never outlive this call.
                mock.close();
            }
        }
    }

    /**
     * Runs the given {@link Tir} with the given {@link
     * InvocationHelper}.
     *
     * @param tir the TIR to be executed
     * @param stepCount the number of steps to execute (-1 indicates all)
     * @param backend the invocation helper used for mocking
     * @param executeInCGLibHelperContext not used
     * @param trackAssertions if {@code true}, executing assertion
     *                        steps will add an entry in {@link
     *                        ExecutionResult#failedAssertions}
     * @param resetCoverage not used
     * @param recordInvocations if {@code true}, record all invocations
     *                          on the active {@link
     *                          MockInvocationRecorder}
     * @return an {@link ExecutionResult} object containing the
     * execution results.
     */
    @CallsUserCodeUnprotected
    public static ExecutionResult execute(final Tir tir,
                                          final int stepCount,
                                          final InvocationHelper backend,
                                          final boolean executeInCGLibHelperContext,
                                          final boolean trackAssertions,
                                          final boolean resetCoverage,
                                          final boolean recordInvocations) {
        final ExecutionState state = new ExecutionState(tir, backend, trackAssertions);

        // Record all invocations if required
        final MockInvocationRecorder invocationRecorder =
            backend.getInvocationRecorder();
        final boolean recordVerification = tir.hasVerifyStep();
        try {
            if (recordInvocations || recordVerification) {
                invocationRecorder.startRecording();
            }
            // Runs without a timeout and always passes false for the CGLib context and coverage
            // reset. Exceptions from the steps propagate to the caller.
            return executeSteps(state, tir, stepCount, false, false);
        } finally {
            if (recordInvocations || recordVerification) {
                invocationRecorder.stopRecording();
            }
            // Don't leak any mocks
            for (final IMockedStatic<?> mock : state.mocks) {
                mock.close();
            }
        }
    }

    private static ExecutionResult executeSteps(final ExecutionState state,
                                                final Tir tir,
                                                int stepCount,
                                                final boolean executeInCGLibHelperContext,
                                                final boolean resetCoverage) {
        assert state.backend instanceof InvocationHelper :
            "Can't cast backend to expected type";

        // Only a count above the step total is rejected. A negative count means all steps.
        if (stepCount > tir.getStepList().size()) {
            throw new IllegalArgumentException(String.format("Can't " + "execute "
                    + "up " + "to " + "step %d in %d-step TIR",
                stepCount,
                tir.getStepList()
                    .size()));
        }

        // Steps call user code, so this must already be running on the sandboxed worker thread.
        assert Sandbox.isRunningUserCode() : "The caller must enable " + "sandboxing before calling";
        tir.validate();

        // Clears coverage left over from any earlier run.
        BlockCoverageRuntime.reset();
        state.classLoader = tir.getTypeFactory().getClassLoader();
        final StatementExecutor executor = new StatementExecutor(state);
        if (stepCount < 0) {
            stepCount = tir.getStepList().size();
        }
        // Before-methods run before backend.enter and after-methods after backend.exit, keeping
        // the lifecycle nested around the steps.
        state.tracker.runBeforeMethods();
        state.backend.enter();
        // A static flag, reset so the value read after the loop reflects only this run.
        ThreadStoppingAndExceptionHandlingRuntime.nullPointerCaught = false;
        for (final Step step : tir.getStepList()) {
            assert state.succeeded : "Executor inconsistency - executing " + "after " + "failure";

            if (stepCount-- <= 0) {
                break;
            }

            if (state.actStatements.contains(step)) {
                // Reset coverage right before executing the MUT.
                if (resetCoverage) {
                    // Resetting here limits recorded coverage to the MUT and the steps after it.
                    BlockCoverageRuntime.reset();
                }
                final MockitoBridge bridge;
                if (executeInCGLibHelperContext) {
                    bridge = WriteRecorder.INSTANCE;
                } else {
                    bridge = null;
                }
                // The bridge applies only while the act step runs. The finally clears it even if
                // the step throws.
                InvocationHelper.setDefaultContext(bridge);
                // Set before execution, so a throwing act step still counts as started for the
                // coverage reset after the loop.
                state.actStarted = true;
                try {
                    step.accept(executor);
                } finally {
                    InvocationHelper.setDefaultContext((MockitoBridge) null);
                }
            } else {
                step.accept(executor);
            }
            // Surface any failure recorded by the temp file guard.
            Sandbox.rethrowLastObservedFailure();

            // Steps report failure through state.succeeded rather than by throwing. The loop
            // records the step and stops, which keeps the assert at the top of the loop valid.
            if (!state.succeeded) {
                state.failingStep = step;
                break;
            }
        }
        // Reached only if no step throws. An exception skips exit, the after-methods and the
        // null-pointer flag capture.
        state.backend.exit();
        state.tracker.runAfterMethods();
        state.nullPointerCaught = ThreadStoppingAndExceptionHandlingRuntime.nullPointerCaught;
        // If the act step never started, coverage from the arrange steps is discarded.
        if (resetCoverage && !state.actStarted) {
            BlockCoverageRuntime.reset();
        }

        return state.toResult();
    }

    /**
     * Class to capture {@code Exception}'s that occur in a {@link
     * SafeTimedExecutor} execution.
     *
     * @param <ReturnType> return type of the executed callback
     */
    static final class ExceptionCapture<ReturnType>
        implements ExceptionHandler<ReturnType> {

        @Nullable
        private Exception capturedException = null;

        /**
         * Copied on the creating thread and reinstalled on the thread that runs the callable, so
         * its log lines keep the caller's context. Null when the caller had none.
         */
        private final Map<String, String> contextMap =
            MDC.getCopyOfContextMap();

        @Override
        public final ReturnType run(final Callable<ReturnType> callable,
                                    final ReturnType defaultValue) {
            try {
                if (contextMap != null) {
                    MDC.setContextMap(contextMap);
                }
                return callable.call();
            } catch (Exception e) {
                Throwable t = e;
                // Reports the underlying cause rather than the wrapper.
                if (e instanceof ExecutionException && e.getCause() != null) {
                    t = e.getCause();
                }
                // Errors propagate to the caller. Only Exceptions are kept for the executor
                // result.
                if (t instanceof Error) {
                    throw (Error) t;
                } else if (t instanceof Exception) {
                    capturedException = (Exception) t;
                }
            }
            // Reached only after a captured exception, so the caller sees the default value.
            return defaultValue;
        }
    }
}
