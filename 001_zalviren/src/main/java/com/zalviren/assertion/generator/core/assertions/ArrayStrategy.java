/*
 * Generates test steps for array values. generateTests rejects anything that is not an array and
 * otherwise asserts the array length. When the element count is within the budget from
 * context.scoreOf and the elements are primitive or literal, it also asserts the whole contents as
 * an array literal and returns child tasks for elements near both ends. assertElements and
 * buildElementTasks repeat the same two guards, so both act or both return early, though each can
 * stop on a failed element read. All steps go into one shared builder, which becomes the returned
 * block.
 */
package com.zalviren.assertion.generator.core.assertions;

import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.AssertionGenerationException;
import com.zalviren.assertion.generator.core.AssertionUtils;
import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.d.array.ArrayLoad;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.util.TypeHelper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArrayStrategy implements AssertionStrategy {

    /**
     * Supplies the per-task limit on how many elements may be asserted, through scoreOf.
     */
    private final AssertionContext context;

    public ArrayStrategy(AssertionContext context) {
        this.context = context;
    }

    @Override
    public final GenerationDecision generateTests(
        ClassLoaderProvider classLoaderProvider, GenerationTask task) {
        // Only for actual arrays
        if (!task.getType().toRuntimeType().isArray()
            || !TypeTerms.isArrayType(task.getVariable().getType())) {
            return GenerationDecision.reject();
        }
        assert task.getObject() != null : "task must have a non-null value";

        TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);
        Object array = task.getObject();
        assert array.getClass().isArray() : "Expected " + array.getClass() + " is array";
        // Array.getLength works for primitive and reference arrays alike, so one path serves int[]
        // and Object[].
        int size = Array.getLength(array);

        // array size is the same
        builder.assertEquals(
            builder.immediate(int.class, size),
            builder.newArrayLength(task.getVariable()),
            "The actual array length must match the expected one.");

        // only assert the contract if the size is not too big and the elements are primitive
        int maxNumElemsAssertions = context.scoreOf(task, size);
        Bound elementBound = task.getType().toRuntimeType().getElementBound();
        assertElements(task, builder, size, maxNumElemsAssertions, elementBound);

        // explore on the elements too
        List<GenerationTask> explorations = buildElementTasks(task, builder, size,
            maxNumElemsAssertions, elementBound);

        // accept this to explore on the elements
        return GenerationDecision.acceptWithExplorations(builder.buildBlock(), explorations);
    }

    private static void assertElements(GenerationTask task, TestTirBuilder builder, int size,
        int numElemsAssertions, Bound elementBound) {
        assert task.getObject() != null : "task must have a non-null value";

        // Arrays longer than the budget get no content assertion at all, rather than a partial
        // one.
        if (size > numElemsAssertions) { return; }

        if (!(elementBound.isLiteral() || elementBound.isPrimitive())) {
            return;
        }

        Step[] elements = new Step[size];
        // The immediates use the unboxed element type, while the literal below keeps the declared
        // element type.
        Bound elementBoundInfo = TypeHelper.unboxType(task.getType().toRuntimeType().getElementBound());
        for (int i = 0; i < size; ++i) {
            // Do not assert any elements if fetching a value throws an exception.
            Object element;
            try {
                element = AssertionUtils.getArrayElement(task.getObject(), i);
            } catch (AssertionGenerationException e) {
                // Returning here emits nothing, because the literal and assertArrayEquals are only
                // built after every element was read.
                return;
            }
            elements[i] = builder.immediate(elementBoundInfo.toTypeTerm(), element);
        }

        Step contract = builder
            .newArrayLiteral(task.getType().toRuntimeType().getElementBound().toTypeTerm(), elements);
        builder.assertArrayEquals(contract, task.getVariable(),
            "The actual array must match the expected one.", false);
    }

    private static List<GenerationTask> buildElementTasks(GenerationTask task, TestTirBuilder builder, int size,
        int numElemsAssertions, Bound elementBound) {
        assert task.getObject() != null : "task must have a non-null value";

        // only explore on primitive element type
        if (size > numElemsAssertions) { return Collections.emptyList(); }
        if (!(elementBound.isLiteral() || elementBound.isPrimitive())) {
            return Collections.emptyList();
        }

        List<GenerationTask> explorations = new ArrayList<>();

        // only explore the elements at both ends of the array
        int parity = AssertionUtils.halve(numElemsAssertions);

        for (int i = 0; i < size; ++i) {
            if (i > parity && i < size - 1 - parity) { continue; }
            final Object element;
            try {
                element = AssertionUtils.getArrayElement(task.getObject(), i);
            } catch (AssertionGenerationException e) {
                // return the generation tasks created so far
                return explorations;
            }

            ImmediateExpression index = builder.immediate(i);
            ArrayLoad element_expr = builder.newArrayLoad(task.getVariable(), index);
            // Each child task targets the element value with the element type and an array-load
            // expression, so later strategies assert on variable[i].
            GenerationTask task1 = task.copy().withTarget(element, elementBound.toTypeTerm(),
                element_expr);
            Object cycle = task.getObject();
            // The access is keyed by the array object and the index as a string, such as "3".
            task1 = task1.addAccess(new Access(cycle, Integer.toString(i)));

            explorations.add(task1);
        }
        return explorations;
    }
}
