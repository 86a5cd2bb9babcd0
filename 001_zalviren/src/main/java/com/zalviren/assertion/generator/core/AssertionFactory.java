/*
 * Builds the assertion steps that AssertionPolicy.generateAssertions gathers for one completed
 * call: an exception assertion from the TIR context, value assertions from the collector, and mock
 * verifications from the recorded invocations. The visited set lives as long as the factory and is
 * handed to every MockAssertionCollector it creates, so a mock verified once is skipped on later
 * verifyMockAssertions calls.
 */
package com.zalviren.assertion.generator.core;

import com.zalviren.fuzztest.shared.proxy.spring.MockMethodInvocations;
import com.zalviren.tir.d.assertion.AssertThrows;
import com.zalviren.tir.expression.step.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates the assertions for a completed call from the shared context, the collector
 * and the recorded mock invocations.
 *
 */
public final class AssertionFactory {
    private final AssertionContext context;
    private final AssertionGenerator2 collector;
    private final Map<Step, Object> mockedObjects;
    private final MockMethodInvocations invocations;
    private final Set<Object> visited;

    public AssertionFactory(AssertionContext context,
                            AssertionGenerator2 collector,
                            Map<Step, Object> mockedObjects,
                            MockMethodInvocations accessedColletion)
    {
        this.context = context;
        this.collector = collector;
        this.mockedObjects = mockedObjects;
        this.invocations = accessedColletion;
        // Identity-based, so two mocks that are equal by equals still count as separate entries.
        this.visited = Collections.newSetFromMap(new IdentityHashMap<>());
    }

    public final AssertThrows createExceptionAssertion(Class<?> exceptionClass, Step expectedValue) {
        return context.getTirContext().assertThrows(exceptionClass, expectedValue);
    }

    public final List<Step> assertionsFor(Step value)
    {
        // When the step is not a mocked variable, get yields null and the task carries a null
        // object, which GenerationTask allows; the task starts at depth 1 with no accesses.
        GenerationTask task = GenerationTask.create(mockedObjects.get(value), value);
        // Copied into a new ArrayList so the caller gets its own list, separate from the
        // collector's result.
        return new ArrayList<>(collector.collectAssertions(task, context));
    }

    public final List<Step> verifyMockAssertions()
    {
        // With no observer present, null is passed and the collector builds its own resolver.
        MockAssertionCollector mockAssertionCollector = MockAssertionCollector.create(
            mockedObjects,
            context.getExecutor(),
            context.getTirContext(),
            context.getObserver().orElse(null),
            visited);
        // indexOfStep sorts the verifications into the order of the mocks' variable steps.
        return mockAssertionCollector.collectAssertions(invocations, context::indexOfStep);
    }
}
