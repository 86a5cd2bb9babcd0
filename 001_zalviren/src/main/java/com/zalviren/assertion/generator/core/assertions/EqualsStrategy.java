/*
 * Compares the current value with objects recorded earlier in the context. It looks at every
 * recorded object of the same concrete class that is neither the value itself nor has a tracked
 * maker step. For each one, it runs the value's equals method on that object through
 * invokeRecorded. Each true result adds an assertEquals between the maker step and the variable; a
 * Boolean child task is pushed on the context while that assertion is built and popped right
 * after. The value is then recorded in the context's object states, and the decision is a
 * rejection that carries the block only if any assertion was made.
 */
package com.zalviren.assertion.generator.core.assertions;

import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.AssertionGenerationException;
import com.zalviren.assertion.generator.core.AssertionGenerator2;
import com.zalviren.assertion.generator.core.AssertionGenerator2.InvocationResult;
import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.assertion.generator.core.ObjectVisitInfo;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class EqualsStrategy implements AssertionStrategy {

    private final AssertionContext context;

    public EqualsStrategy(AssertionContext context) {
        this.context = context;
    }

    @Override
    public final GenerationDecision generateTests(ClassLoaderProvider classLoaderProvider,
        GenerationTask task) {
        // skip if the type of the value is primitive or immediate types
        if (task.getType().toRuntimeType().isLiteral()
            || task.getType().toRuntimeType().isPrimitive()) {
            return GenerationDecision.reject();
        }

        assert task.getObject() != null : "task must have a non-null value";
        assert !task.getType().toRuntimeType().isLiteral()
            && !task.getType().toRuntimeType().isPrimitive() :
            String.format("Expected %s is not immediate or primitive", task.getType());

        TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);

        // Sorting by the type name of each maker step makes the comparison order, and so the order
        // of the emitted assertions, follow type names.
        List<Map.Entry<Object, ObjectVisitInfo>> visitedData = context
            .getObjectStates().entrySet().stream()
            .sorted(Comparator.comparing(e -> TypeTerms.getTypeName(e.getValue().objectMaker.getType())))
            .collect(Collectors.toList());

        for (Map.Entry<Object, ObjectVisitInfo> entry : visitedData) {
            // Identity check, so the value is never compared with its own recorded entry.
            if (task.getObject() == entry.getKey()) { continue; }

            Step objectMaker = entry.getValue().objectMaker;
            if (context.isTracked(objectMaker)) { continue; }

            // Requires the exact same runtime class, so an instance of a subclass is not compared.
            if (task.getObject().getClass() != entry.getKey().getClass()) { continue; }

            // The method is looked up on the value's runtime class; when the lookup returns
            // nothing, the entry is skipped.
            Method equalsMethod = ReflectionUtils2
                .getDeclaredMethodOrNull(task.getObject().getClass(), "equals",
                    Object.class);
            if (equalsMethod == null) { continue; }

            InvocationResult result;
            try {
                result = AssertionGenerator2.invokeRecorded(task.getObject(), equalsMethod,
                    context, entry.getKey());
            } catch (AssertionGenerationException e) {
                // A failing equals call only drops this entry, and the loop goes on to the next
                // one.
                continue;
            }

            // Only a Boolean true leads to an assertion; false, null or any other type skips the
            // entry.
            if (!(result.value instanceof Boolean && ((Boolean) result.value))) { continue; }
            // the equals call returned true
            // we assert that an object with the same bound info is equal
            Bound bound = task.getType().toRuntimeType().findSupertype(equalsMethod.getDeclaringClass());
            if (bound == null) {
                bound = TypeTerms.eraseClassType(equalsMethod.getDeclaringClass()).toRuntimeType();
            }

            ArgumentFlags info = ArgumentFlags.fromTypeToken(Environment.create(bound, equalsMethod, new Bound[0]));
            // Builds the call variable.equals(objectMaker), which becomes the target of the
            // Boolean child task.
            ActStep invocation = builder.invokeInstance(info, task.getVariable(), objectMaker);

            GenerationTask task1 = task.copy()
                .withTarget(
                    result.value,
                    new ClassTypeTerm(Boolean.class),
                    invocation)
                .withAccesses(result.recordedReads);
            // The push and pop must stay paired around assertEquals, so the task is on the context
            // only while the assertion is being built.
            context.pushTask(task1);
            builder.assertEquals(objectMaker, task.getVariable(),
                "The actual object must be equal to the expected one.");
            context.popTask(task1);
        }

        // push the current state to the visited state
        context.recordState(task);

        if (builder.getSteps().isEmpty()) {
            return GenerationDecision.reject();
        } else {
            return GenerationDecision.rejectWith(builder.buildBlock());
        }
    }
}
