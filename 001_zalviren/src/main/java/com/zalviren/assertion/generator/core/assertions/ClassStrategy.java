/*
 * Asserts on Class values. Primitive and array classes are checked by comparing the recorded
 * getName() result with getName() on the variable. Any other class must have a canonical name, and
 * is then checked with assertSame against Class.forName of its name. Both paths accept with a
 * single block and no child tasks.
 */
package com.zalviren.assertion.generator.core.assertions;

import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

/** An {@link AssertionStrategy} that generates assertions about {@link Class} objects. */
public class ClassStrategy implements AssertionStrategy {

    @Override
    public final GenerationDecision generateTests(ClassLoaderProvider classLoaderProvider,
        GenerationTask task) {
        // A null object also fails instanceof, so it is rejected here before the assert.
        if (!(task.getObject() instanceof Class)) {
            return GenerationDecision.reject();
        }
        Class<?> klass = (Class<?>) task.getObject();

        assert klass != null : "Expected non-null value";

        // Assert the class name is the same if it is primitive or array
        if (klass.isPrimitive() || klass.isArray()) {
            TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);
            ImmediateExpression expectedName = builder.immediate(String.class, klass.getName());
            builder.assertEquals(expectedName,
                builder.invokeInstance(task.getType(), "getName", "()Ljava/lang/String;",
                    task.getVariable()),
                "The actual class name must match the expected one.");

            return GenerationDecision.acceptWith(builder.buildBlock());
        }

        // if the class has a canonical name
        // assert that forName("class_name") must return exactly the same class
        if (klass.getCanonicalName() == null) {
            return GenerationDecision.reject();
        }
        TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);
        // getName yields the binary name, for example Outer$Inner for a nested class, which is the
        // form Class.forName accepts.
        ImmediateExpression className = builder.immediate(klass.getName());
        Step method = builder.invokeStatic(
            Class.class,
            "forName",
            "(Ljava/lang/String;)Ljava/lang/Class;",
            className);
        builder.assertSame(method, task.getVariable(),
            "The actual class must match the expected one.", false);
        return GenerationDecision.acceptWith(builder.buildBlock());

    }
}
