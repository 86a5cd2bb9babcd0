package com.zalviren.tir.executor;

import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Represents the results obtained by running a TIR through a {@link
 * TirExecutor}.
 */
public class ExecutionResult {
    /**
     * Values obtained for the executed steps.
     */
    public final Map<Step, Object> valuesByStep;

    /**
     * Set of assertion steps that failed.
     */
    public final Set<Step> failedAssertions;

    /**
     * If the act step was called and returned successfully, this will be the
     * return value.
     */
    @Nullable
    public final Object returnValue;

    /**
     * If the act step was called and threw an exception, this will be the
     * exception that it threw.
     */
    @Nullable
    public final Throwable mutThrowable;

    /**
     * If an arrange step threw, this will be the exception thrown.
     */
    @Nullable
    public final Throwable arrangeThrowable;

    /**
     * The step causing the failure.
     */
    @Nullable
    public final Step failingStep;

    /**
     * Any exception thrown by the executor. This is not the same as
     * an exception thrown by the MUT or assertions.
     */
    @Nullable
    public final Exception executorException;

    /**
     * Value of {@code ThreadStoppingAndExceptionHandlingRuntime.nullPointerCaught}
     * after execution.
     */
    public final boolean nullPointerCaught;

    /**
     * Whether the TIR ran without failure. When true, the constructor asserts that arrange did not
     * throw, the act step was called, and there is no failing step and no executor exception.
     */
    private final boolean succeeded;

    /**
     * Act steps of the TIR. getStepValues reads the arguments of only the first one in iteration
     * order.
     */
    private final Set<ActStep> actStatements;

    public ExecutionResult(final Map<Step, Object> valuesByStep,
                           final Set<ActStep> actStatements,
                           @Nullable final Set<Step> failedAssertions,
                           @Nullable final Object returnValue,
                           @Nullable final Throwable mutThrowable,
                           @Nullable final Throwable arrangeThrowable,
                           @Nullable final Step failingStep,
                           @Nullable final Exception executorException,
                           final boolean succeeded,
                           final boolean nullPointerCaught) {
        this.valuesByStep = valuesByStep;
        this.actStatements = actStatements;
        // A null set, which ExecutionState passes when assertions are not tracked, becomes an
        // empty set. Callers such as toString can then call isEmpty without a null check.
        this.failedAssertions =
            failedAssertions == null ? Collections.emptySet() : failedAssertions;
        this.returnValue = returnValue;
        this.mutThrowable = mutThrowable;
        this.arrangeThrowable = arrangeThrowable;
        this.failingStep = failingStep;
        this.executorException = executorException;
        this.succeeded = succeeded;
        this.nullPointerCaught = nullPointerCaught;

        // Consistency checks

        assert arrangeFailed() ? !actCalled() : actCalled() : "Executor inconsistency - arrange throws == act called";

        // returnedNormally already implies actCalled, so the practical rule is that mutThrowable
        // must be null whenever arrangeThrowable is set.
        assert actCalled() ?
            returnedNormally() || mutThrew() :
            !returnedNormally() && !mutThrew() : String.format("Executor inconsistency - act called = %s, " +
                                                               "but act returns normally = %s and act throws = %s",
                                                               actCalled(),
                                                               returnedNormally(),
                                                               mutThrew());

        assert actCalled() ? returnedNormally() != mutThrew() : true :
            "Executor inconsistency - act called, and returns normally == throws";

        // A successful run must have reached the act step cleanly. The MUT itself may still have
        // thrown.
        assert this.succeeded ? !arrangeFailed() : true : "Executor inconsistency - success, but arrange throws";
        assert this.succeeded ? actCalled() : true : "Executor inconsistency - success, but act not called";
        assert this.succeeded ? failingStep == null : true : "Executor inconsistency - success, but failing step";
        assert this.succeeded ? executorException == null : true : "Executor inconsistency - success, but executor exception";
    }

    /**
     * Initialize a failing execution result from the exception that
     * occured during the arrange section.
     */
    public ExecutionResult(final Exception arrangeThrowable) {
        // Nothing ran, so the values and act steps are empty. getStepValues then returns null, and
        // toString prints "?" as the step label because failingStep is null.
        this(Collections.emptyMap(),
             Collections.emptySet(),
             Collections.emptySet(),
             null,
             null,
             arrangeThrowable,
             null,
             null,
             false,
             false);
    }

    /**
     * Indicate whether the arrange section threw an exception.
     */
    public final boolean arrangeFailed() {
        return arrangeThrowable != null;
    }

    /**
     * Indicate whether the act section was invoked.
     */
    public final boolean actCalled() {
        // This depends only on arrangeThrowable. Any result without an arrange exception counts as
        // having reached the act step, including one built after an executor exception.
        return !arrangeFailed();
    }

    /**
     * Indicate whether the method under test returned normally.
     */
    public final boolean returnedNormally() {
        // False when arrange failed, even though mutThrowable is null in that case.
        return actCalled() && mutThrowable == null;
    }

    /**
     * Indicate whether the method under test threw an exception.
     */
    public final boolean mutThrew() {
        return mutThrowable != null;
    }

    /**
     * Indicate whether execution succeeded. Note that this only
     * indicates success in executing the TIR - the method under test
     * may still have thrown an exception.
     */
    public final boolean getSucceeded() {
        return succeeded;
    }

    /**
     * Obtain the runtime values of the arguments to the act step in
     * the execution.
     *
     * @return the values, or {@code null} if the act step was not
     * reached
     */
    @Nullable
    public final List<Object> getStepValues() {
        // Arguments with no recorded value map to null entries in the returned list.
        if (actCalled() && !actStatements.isEmpty()) {
            ActStep act = this.actStatements.iterator().next();
            return act.getArguments()
                      .stream()
                      .map(valuesByStep::get)
                      .collect(Collectors.toList());
        }
        return null;
    }

    @Override
    public String toString() {
        // An executor exception takes priority over every other outcome in the description.
        if (executorException != null) {
            return String.format("executor throws '%s'", executorException);
        }
        if (arrangeFailed()) {
            return String.format("arrange step '%s' throws '%s'",
                                 failingStep == null ? "?" : failingStep.getLabel(),
                                 arrangeThrowable);
        }
        assert actCalled() : "Expected act step to have been called";
        final String retval;
        if (returnedNormally()) {
            retval = String.format("mut returns '%s'", returnValue);
        } else {
            assert mutThrew() : "Expected act step to have thrown an exception";
            retval = String.format("mut throws '%s'", mutThrowable);
        }
        // The count is appended only when some assertions failed, e.g. "mut returns '3', 2
        // assertions fail".
        if (failedAssertions.isEmpty()) {
            return retval;
        }
        return String.format("%s, %d assertions fail",
                             retval,
                             failedAssertions.size());
    }
}
