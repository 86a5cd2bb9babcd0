package com.zalviren.assertion.generator.core.assertions;

import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.StaticMethodExpression;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.util.TypeHelper;

/** An {@link AssertionStrategy} that generates assertions for values such as primitives. */
public class ValueStrategy implements AssertionStrategy {

    private final AssertionContext context;

    public ValueStrategy(AssertionContext context) {
        this.context = context;
    }

    @Override
    public final GenerationDecision generateTests(ClassLoaderProvider classLoaderProvider,
        GenerationTask task) {

        // Only for primitive-like values
        if (!task.getType().toRuntimeType().isLiteral()
            && !task.getType().toRuntimeType().isPrimitive()) {
            // Reference types that are neither immediate nor primitive are left to the other
            // strategies.
            return GenerationDecision.reject();
        }

        // Skip static values that come directly from an initial String.valueOf step
        boolean skip = TypeTerms.isConstantType(task.getType())
            && context.isInitialStep(task.getVariable())
            && task.getVariable() instanceof StaticMethodExpression
            && ((StaticMethodExpression) task.getVariable()).isStringValueOf();

        if (skip) {
            return GenerationDecision.reject();
        }

        assert task.getObject() != null : "task must have a non-null value";

        // Assert that it must return the same value
        TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);
        // The expected constant is built from the unboxed bound, so for example an Integer value
        // becomes an int literal.
        Bound t = TypeHelper.unboxType(task.getType().toRuntimeType());
        ImmediateExpression expectedValue = builder.immediate(t.toTypeTerm(), task.getObject());
        Step actualValue;
        // if the actual value is still a java.lang.Integer etc
        // we need to call xxxValue to get the actual value otherwise the assertion throws
        if (!task.getType().toRuntimeType().isPrimitive()
            || !TypeTerms.isBoxed(task.getVariable().getType())
            || task.getVariable().getType().equals(TypeTerms.booleanBoxedType)) {
            // The variable is compared as it is when it may be null, because unboxing null would
            // throw. It is also used directly when it is not boxed, or when it is a Boolean.
            actualValue = task.getVariable();
        } else {
            // For an int bound this produces the name "intValue" and the descriptor "()I".
            String methodName = t.getRawClass().getName() + "Value";
            String descriptor = "()" + t.getDescriptor();
            actualValue = builder.invokeInstance(task.getVariable().getType(), methodName, descriptor,
                task.getVariable());
        }
        builder.assertEquals(expectedValue, actualValue,
            "The actual value does not match the expectation.");

        // do not explore more on this
        return GenerationDecision.acceptWith(builder.buildBlock());
    }
}
