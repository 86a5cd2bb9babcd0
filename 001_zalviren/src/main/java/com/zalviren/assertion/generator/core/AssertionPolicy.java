package com.zalviren.assertion.generator.core;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import com.zalviren.tir.d.assertion.AssertThrows;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.FieldStep;
import com.zalviren.tir.expression.step.Step;

/**
 * Given various pieces of information about an executed step in test operation,
 * determines which outputs should be asserted, if any.
 *
 */
public interface AssertionPolicy {
    /**
     * Resets the state of the assertion policy so it can be used for whole new series of assertions.
     */
    void reset();

    /**
     * Whether the return value of the method's call action should be asserted.
     * @return {@code true} if the return value should be asserted; {@code false} otherwise
     */
    boolean shouldAssertReturnValue();

    /**
     * Whether the given exception, which the method's call action produced, should be asserted.
     * @param callStep the call action
     * @param exception the exception it produced
     * @return {@code true} if the given exception should be asserted; {@code false} otherwise
     */
    boolean shouldAssertException(Step callStep, Throwable exception);

    /**
     * Whether an argument to the method's call action should be asserted.
     * @param argument the argument value
     * @return {@code true} if the argument should be asserted; {@code false} otherwise
     */
    boolean shouldAssertArgument(Step argument);

    /**
     * Whether the method should be invoked on (and hence asserted on) the instance the method call action produced.
     * @return {@code true} if the instance should be asserted on; {@code false} otherwise
     */
    boolean shouldAssertInstance();

    /**
     * Given a completed call step, generate all the assertions that should be generated for it.
     * @param callStep The completed call step to assert on.
     * @param exception The exception that the call step threw if it threw an exception or null if it didn't.
     * @param assertionFactory The factory used to create assertions.
     * @return The accumulated assertions for the completed call step.
     */
    default AssertionReport generateAssertions(ActStep callStep, @Nullable Throwable exception,
    		AssertionFactory assertionFactory) {
        // Assertions are added in a fixed order: the exception or the return value, then mock
        // verification, then arguments, then the instance.
        AssertionReport assertionReport = new AssertionReport();

        // A thrown exception and the return value are exclusive: a call that threw never gets a
        // return-value assertion.
        if (exception != null) {
            if (shouldAssertException(callStep, exception)) {
                AssertThrows exceptionStep = assertionFactory.createExceptionAssertion(exception.getClass(), callStep);
                // Policy state is reset only on the exception path; the return-value path leaves
                // it as it is.
                reset();
                List<Step> steps = Collections.singletonList(exceptionStep);
                AssertionReport.Assertion assertion = new AssertionReport.Assertion(AssertionReport.Assertion.AssertionKind.EXCEPTION, callStep)
                       .withSteps(steps);
                assertionReport.addAssertion(assertion);
            }
        } else if (shouldAssertReturnValue()) {
            List<Step> steps = assertionFactory.assertionsFor(callStep);
            AssertionReport.Assertion assertion = new AssertionReport.Assertion(AssertionReport.Assertion.AssertionKind.RETURN_VALUE, callStep)
                    .withSteps(steps);
            assertionReport.addAssertion(assertion);
        }

        // Mock verification is always added, whether or not the call threw, with a null step
        // because it belongs to no single value.
        List<Step> steps = assertionFactory.verifyMockAssertions();
        AssertionReport.Assertion assertion = new AssertionReport.Assertion(AssertionReport.Assertion.AssertionKind.VERIFY_MOCKS, (Step) null)
                .withSteps(steps);
        assertionReport.addAssertion(assertion);

        // Arguments are considered even when the call threw.
        for (Step argument : callStep.getArguments()) {
            if (shouldAssertArgument(argument)) {
                List<Step> argSteps = assertionFactory.assertionsFor(argument);
                AssertionReport.Assertion argAssertion = new AssertionReport.Assertion(AssertionReport.Assertion.AssertionKind.ARGUMENT, argument)
                        .withSteps(argSteps);
                assertionReport.addAssertion(argAssertion);
            }
        }

        // Only a FieldStep has an instance, so every other ActStep gets no instance assertion.
        if (callStep instanceof FieldStep) {
            Step instance = ((FieldStep)callStep).getInstance();
            if (shouldAssertInstance()) {
                List<Step> instanceSteps = assertionFactory.assertionsFor(instance);
                AssertionReport.Assertion instanceAssertion = new AssertionReport.Assertion(AssertionReport.Assertion.AssertionKind.INSTANCE, instance)
                        .withSteps(instanceSteps);
                assertionReport.addAssertion(instanceAssertion);
            }
        }

        return assertionReport;
    }
}
