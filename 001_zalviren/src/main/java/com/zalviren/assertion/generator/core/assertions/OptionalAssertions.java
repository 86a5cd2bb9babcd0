/*
 * Builds assertions for an Optional object and rejects any other object. It first asserts that
 * isPresent() returns the observed value. When a value is present, it either asserts that get()
 * equals that value or passes the value on as a follow-up exploration task. Each task is pushed on
 * the context before its assertions are built and popped in a finally block, so the context's task
 * stack stays balanced even on the early return.
 */
package com.zalviren.assertion.generator.core.assertions;

import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.assertion.generator.core.ObjectVisitInfo;
import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.util.TypeHelper;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Optional;

public class OptionalAssertions implements AssertionStrategy {

    private final AssertionContext context;

    public OptionalAssertions(final AssertionContext context) {
        this.context = context;
    }

    @Override
    public final GenerationDecision generateTests(
            final ClassLoaderProvider classLoaderProvider,
            final GenerationTask task) {
        // Only Optional instances are handled here; every other object leads to a rejection.
        if (!(task.getObject() instanceof Optional)) {
            return GenerationDecision.reject();
        }
        Optional<?> optional = (Optional<?>) task.getObject();

        TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);

        // The isPresent method is looked up on the object's runtime class, and the assertion on
        // its return type only runs when assertions are enabled.
        Method method = ReflectionUtils2.findMethodOrThrow(task.getObject().getClass(), "isPresent");
        assert method.getReturnType().equals(boolean.class) : "isPresent is not returning boolean for some reason";

        context.incrementExecutionCount();
        // The data task records a data access on the Optional itself and stays pushed for
        // everything below until it is popped at the end.
        final GenerationTask dataTask = task.copy().addAccess(ObjectVisitInfo.ofData(task.getObject()));
        try {
            context.pushTask(dataTask);
            builder.assertEquals(
                    builder.immediate(boolean.class, optional.isPresent()),
                    builder.invokeInstance(task.getType(), "isPresent", "()Z", task.getVariable()),
                    String.format("The optional value is %spresent.",
                            optional.isPresent() ? "" : "not "));


            if (optional.isPresent()) {
                final Object valueInOptional = optional.get();
                // The "<data:present>" access marks the read of the contained value, separate from
                // the isPresent check above.
                final GenerationTask anotherTask = task.copy().addAccess(new Access(task.getObject(), "<data:present>"));
                try {
                    context.pushTask(anotherTask);
                    final ActStep step = builder.invokeInstance(task.getType(), "get", "()Ljava/lang/Object;", task.getVariable());

                    // The element type comes from the single type argument, so a type of
                    // Optional<String> gives String; a raw Optional or any other argument count
                    // gives UNBOUNDED.
                    Bound actualBound = dataTask.getType().toRuntimeType().isParameterized()
                            && dataTask.getType().toRuntimeType().getTypeArguments().length == 1
                                ? dataTask.getType().toRuntimeType().getTypeArguments()[0]
                                : Bound.UNBOUNDED;

                    // A known, non-literal element type gets no direct assertion; the value is
                    // explored further instead, with accesses cleared and the depth and observer
                    // count increased, and the isPresent assertion is returned with it.
                    if (actualBound != Bound.UNBOUNDED && !actualBound.isLiteral()) {
                        return GenerationDecision.acceptWithExplorations(builder.buildBlock(),
                                Collections.singletonList(anotherTask.copy()
                                        .withTarget(valueInOptional, actualBound.toTypeTerm(), step)
                                        .clearAccesses()
                                        .incrementDepthAndObserverCalls()));
                    }else {
                        // For an unbounded or literal type, get() is compared directly with the
                        // value as an immediate of the unboxed type.
                        builder.assertEquals(
                                builder.immediate(TypeHelper.unboxType(actualBound).toTypeTerm(), valueInOptional),
                                step,
                                "The optional value must match the expected one.");
                    }
                } finally {
                    context.popTask(anotherTask);
                }
            }
        } finally {
            context.popTask(dataTask);
        }

        return GenerationDecision.acceptWith(builder.buildBlock());
    }
}
