package com.zalviren.fuzztest.stubs;

import com.zalviren.fuzztest.rules.ContextPredicates;
import com.zalviren.fuzztest.shared.proxy.mockito.IMockedStatic;
import com.zalviren.fuzztest.shared.proxy.spring.MockMethodInvocations;
import com.zalviren.fuzztest.shared.proxy.spring.ControllerMethodParam;
import com.zalviren.fuzztest.mockmvc2.RouteTemplate;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.GetBeanExpression;
import com.zalviren.tir.expression.field.FieldAccessStep;
import com.zalviren.tir.expression.mock.MockClassTerm;
import com.zalviren.tir.expression.mock.MockInstanceTerm;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.MockMethodTerm;
import com.zalviren.tir.steps.base.stubbing.ArgumentMatcher;
import com.zalviren.tir.steps.base.stubbing.TypedArgument;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.type.context.TypeContext;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Holder for the unstubbed calls: calls observed on mocks during execution
 * which are not already covered by a stub in the trail.
 */
public class UnstubbedCalls {
    // fields used in constructor
    public ArgumentFlags invocation;
    public RouteTemplate handler;
    public ContextPredicates contextPredicates;

    /**
     * Leaves every field null.
     */
    public UnstubbedCalls() {}

    public UnstubbedCalls(
        final ArgumentFlags invocation,
        final RouteTemplate handler,
        final List<ControllerMethodParam> params,
        final ContextPredicates contextPredicates) {
        this.invocation = invocation;
        this.handler = handler;
        this.contextPredicates = contextPredicates;
    }

    /**
     * Wrap the parameters of the environment as typed arguments.
     * @param env input environment
     * @return the wrapped arguments
     */
    public static List<ArgumentMatcher> wrapParameters(final Environment env) {
        // Produces one typed argument per environment parameter, in parameter order.
        return Arrays.stream(env.getParameters())
            .map(TypeDescriptor2::of)
            .<ArgumentMatcher>map(TypedArgument::new)
            .collect(Collectors.toList());
    }

    /**
     * Check for a stub matching a pattern in the trail's constraints.
     * @param tir the trail being analyzed
     * @param stepWithMockInstance the step to which the matching instances belong
     * @param invocation a target call pattern
     * @return true if the call is stubbed
     */
    public static boolean hasMatchingCall(
        final Tir tir,
        final Step stepWithMockInstance,
        final ArgumentFlags invocation) {
        // A stub matches only when it targets the same mocked step and has an equal invocation;
        // Objects.equals lets either step be null.
        final Function<MockMethodTerm, Boolean> valuePredicate =
            step -> Objects.equals(step.getTarget(), stepWithMockInstance)
            && step.getInvocation().equals(invocation);
        // Only stub steps are compared; each query scans the whole step list.
        return tir.getStepList()
            .getSteps()
            .stream()
            .filter(step -> step instanceof MockMethodTerm)
            .anyMatch(step -> valuePredicate.apply((MockMethodTerm) step));
    }

    /**
     * Discover the calls which are not already stubbed.
     * @param step a step in this trail which might have mocked var arguments
     * @param tir the trail defining the context
     * @param varArgs mock instances (or class info) from the trail
     * @param methodInvocations tracked invocation calls
     * @param evaluator evaluator turning observed calls into invocations
     * @return List of invocations which are not already stubbed
     */
    public static List<ArgumentFlags> unstubbedCallsFor(
        final Step step,
        final Tir tir,
        final Map<Step, Object> varArgs,
        final MockMethodInvocations methodInvocations,
        final TypeContext evaluator) {
        final boolean isField = step instanceof FieldAccessStep;
        final boolean isMock = step instanceof MockInstanceTerm;
        final boolean isClassMock = step instanceof MockClassTerm;
        final boolean isBean =  step instanceof GetBeanExpression;
        // Only field accesses, mock instances, mock classes and beans can hold recorded mock
        // calls, so other steps return empty without touching the evaluator.
        if (!isField && !isMock && !isClassMock && !isBean) {
            // avoid using the evaluator for other types
            return Collections.emptyList();
        }
        // fields and mocks
        // for a mocked class we need to cross reference the instrumented class
        final Object mockObject = varArgs.get(step);
        // Static mocks record their calls against the mocked class, so the wrapper is swapped for
        // that class. Any other value is itself the lookup key. A step with no entry in varArgs
        // looks up null.
        final Object calls = mockObject instanceof IMockedStatic ? ((IMockedStatic<?>) mockObject).getMockedClass() : mockObject;
        final List<Method> mocked = methodInvocations.getMethodsInvokedOnlyUnstubbedFor(calls);
        // Each unstubbed method becomes an invocation pattern built from the step's type and the
        // arguments observed for that method.
        final List<ArgumentFlags> constraints =
            mocked.stream()
                .map(method -> evaluator.evaluate(
                    step.getType(),
                    method,
                    methodInvocations.getObservedArgumentsForMockedMethod(calls, method)))
                .collect(Collectors.toList());
        // Drops patterns that a stub for this same step already covers; the remaining order
        // follows the invoked methods.
        return constraints.stream()
            .filter(candidate -> !hasMatchingCall(tir, step, candidate))
            .collect(Collectors.toList());
    }

    /**
     * Check whether {@link UnstubbedCalls#unstubbedCallsFor} finds any call.
     * @param step target step
     * @param tir the trail defining the context
     * @param varArgs available step outputs from the trail
     * @param methodInvocations spy calls made during execution
     * @param evaluator evaluator for the constraints
     * @return true if there are method calls not already stubbed in the trail
     */
    public static boolean hasUnstubbedCallsFor(
        final Step step,
        final Tir tir,
        final Map<Step, Object> varArgs,
        final MockMethodInvocations methodInvocations,
        final TypeContext evaluator) {
        // Builds the full list even though only emptiness is needed.
        return !unstubbedCallsFor(step, tir, varArgs, methodInvocations, evaluator).isEmpty();
    }

    /**
     * Similar to {@link UnstubbedCalls#hasUnstubbedCallsFor} check the entire trail.
     * @param trace trail being evaluated
     * @param varArgs values produced by the steps of the trail
     * @param methodInvocations spied on call details
     * @param evaluator the actual evaluator
     * @return if there are calls not already stubbed in the trail
     */
    public static boolean anyUnstubbedCalls(
        final Tir trace,
        final Map<Step, Object> varArgs,
        final MockMethodInvocations methodInvocations,
        final TypeContext evaluator) {
        // Stops at the first step with an unstubbed call; an empty trail gives false.
        return trace.getStepList()
            .getSteps()
            .stream()
            .anyMatch(step -> hasUnstubbedCallsFor(step, trace, varArgs, methodInvocations, evaluator));
    }
}
