/*
 * Turns the invocations recorded on mocks into verify steps. create inverts the map from variable
 * steps to mocks and keys static mocks by their mocked class. collectAssertions sorts the invoked
 * mocks by the index of their variable step and drops any mock already in the shared visited set.
 * For each stubbed method with a positive count, it resolves the parameter types from the observed
 * arguments and asks the builder for a verifyMock step.
 */
package com.zalviren.assertion.generator.core;

import com.zalviren.fuzztest.shared.proxy.mockito.IMockedStatic;
import com.zalviren.fuzztest.shared.proxy.spring.MockMethodInvocations;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.stubbing.ArgumentMatcher;
import com.zalviren.tir.steps.base.stubbing.TypedArgument;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.resolution.FactoryMethodProvider;
import com.zalviren.tir.types.term.ArgumentFlags;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Collects the assertions that verify the calls made on mocks.
 */
public final class MockAssertionCollector {
    /**
     * Keys are compared by identity. A static mock is keyed by its mocked class, not by its
     * handle.
     */
    private final Map<Object, Step> variablesByMock;
    private final TestTirBuilder builder;
    private final FactoryMethodProvider resolver;
    /**
     * Shared with the caller and changed by collectAssertions, so later collectors given the same
     * set skip every mock already added to it.
     */
    private final Set<Object> visited;

    private MockAssertionCollector(
            Map<Object, Step> variablesByMock,
            ClassLoaderProvider classLoaderProvider,
            TestTirBuilder builder,
            @Nullable FactoryMethodProvider givenResolver,
            Set<Object> visited) {
        this.builder = builder;
        this.variablesByMock = variablesByMock;
        // Falls back to a resolver built on the provider's class loader when none is given.
        this.resolver = givenResolver != null ? givenResolver :
            new FactoryMethodProvider("", classLoaderProvider.getClassLoader(), null);
        this.visited = visited;
    }

    public static MockAssertionCollector create(
            Map<Step, Object> mockedVariables,
            ClassLoaderProvider classLoaderProvider,
            TestTirBuilder builder,
            @Nullable FactoryMethodProvider givenResolver,
            Set<Object> visited) {
        // Entries with a null mock are dropped. If two steps map to the same key, the merge keeps
        // the first one met in entry-set order: steps a then b both mapped to mock m gives m → a.
        Map<Object, Step> variablesByMock =
                mockedVariables
                        .entrySet()
                        .stream()
                        .filter(entry -> entry.getValue() != null)
                        .collect(Collectors.toMap(MockAssertionCollector::mockedClassOf, Map.Entry::getKey, (first, second) -> first, IdentityHashMap::new));
        return new MockAssertionCollector(
                variablesByMock,
                classLoaderProvider,
                builder,
                givenResolver,
                visited);
    }

    /**
     * Unwraps an IMockedStatic handle to the class it mocks, so that class becomes the lookup key.
     */
    private static Object mockedClassOf(Map.Entry<Step, Object> entry) {
        Object mockedObject = entry.getValue();
        return mockedObject instanceof IMockedStatic
                ? ((IMockedStatic) mockedObject).getMockedClass()
                : mockedObject;
    }

    /**
     * The sorting finishes before the visited filter runs, so a mock's order does not depend on
     * which mocks were already seen; an empty invocation record yields an empty list.
     */
    public final List<Step> collectAssertions(
        MockMethodInvocations mockInvocations,
        Function<Step, Integer> indexReadFunction) {

        // Sorting so that the assertions follow the order of the mocks' steps
        return mockInvocations
            .getMockedObjects()
            .stream()
            .sorted(Comparator.comparingInt(mockedObject -> indexReadFunction.apply(this.variablesByMock.get(mockedObject))))
            .collect(Collectors.toList())
            .stream()
            // Each mock is verified only once across calls sharing the visited set
            .filter(visited::add)
            .flatMap(mockedObject -> mockInvocations
                .getStubbedMethodCountsFor(mockedObject)
                .entrySet()
                .stream()
                .map(methodAndCount -> {
                    Method method = methodAndCount.getKey();
                    // Each count arrives as a boxed Long, which is unboxed and then narrowed to
                    // int, so 3L becomes 3.
                    int stubCount = (int) (long) methodAndCount.getValue();
                    Step variable = this.variablesByMock.get(mockedObject);

                    // A mock with no variable step, or a method stubbed zero times, maps to null
                    // and is removed by the nonNull filter below.
                    if (variable == null || stubCount <= 0) {
                        return null;
                    }

                    List observedArguments =
                            mockInvocations.getObservedArgumentsForMockedMethod(mockedObject, method);
                    // Resolves the method's parameter types against the variable's type, guided by
                    // the argument values seen at run time.
                    ArgumentFlags argumentFlagsAndTypes =
                            this.resolver.resolve(
                                    variable.getType(),
                                    method,
                                    observedArguments);
                    // Builds one TypedArgument matcher per resolved parameter type, in parameter
                    // order.
                    List<ArgumentMatcher> argumentsList = Arrays
                            .stream(argumentFlagsAndTypes.getParameterTypes())
                            .map((flags) -> new TypedArgument(flags))
                            .collect(Collectors.toList());
                    // The stub count is passed along with the matchers to build the verify step.
                    return this.builder.verifyMock(argumentFlagsAndTypes, variable, argumentsList, stubCount);
                })
                .filter(Objects::nonNull))
            .collect(Collectors.toList());
    }
}
