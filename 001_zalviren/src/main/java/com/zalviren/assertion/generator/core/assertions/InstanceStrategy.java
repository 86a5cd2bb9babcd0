package com.zalviren.assertion.generator.core.assertions;

import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.AssertionGenerator2;
import com.zalviren.assertion.generator.core.AssertionUtils;
import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.assertion.generator.core.ObjectVisitInfo;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.sandbox.mock.MockDetector;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.tir.expression.CastExpression2;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.Collections;

import org.slf4j.Logger;

/** An {@link AssertionStrategy} that generates assertions about instances. */
public class InstanceStrategy implements AssertionStrategy {

    private static final Logger logger = LogSupport.getLogger(InstanceStrategy.class);

    private final AssertionContext context;

    public InstanceStrategy(AssertionContext context) {
        this.context = context;
    }

    @Override
    public final GenerationDecision generateTests(ClassLoaderProvider classLoaderProvider,
        GenerationTask task) {
        assert task.getObject() != null : "task must have a non-null value";

        Object object = task.getObject();
        Class<?> klass = object.getClass();

        // skip any mock object
        boolean skip = MockDetector.isMockInstance(classLoaderProvider.getClassLoader(), object);

        // skip the generation if a supertype in the task type has the same name as the value class
        skip = skip || task.getType().matchesClass(c -> hasSupertypeNamed(c, klass));

        // skip any assertable value
        skip = skip || AssertionGenerator2.isAssertable(klass);

        // skip any class that is not accessible
        skip = skip || !ReflectionUtils.isAccessibleClass(klass, context.getLabel());

        // skip if the class is in the policy package
        skip = skip || AssertionUtils.isInPolicyPackage(klass);

        // The checks combine with a short-circuit or, so the later reflection and package checks
        // run only while no earlier check has matched.
        if (skip) { return GenerationDecision.reject(); }

        TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);
        return completeForInstance(task, classLoaderProvider, builder);
    }

    private GenerationDecision completeForInstance(GenerationTask task,
        ClassLoaderProvider classLoaderProvider, TestTirBuilder builder) {
        Object value = task.getObject();

        // we try to instrument this class
        // if we can't then just drop this task
        if (!ReflectionUtils.isInstrumentable(value.getClass().getName())) {
            return GenerationDecision.reject();
        }

        // If building the instanceof assertion throws, the task is rejected and none of this
        // builder's steps are returned.
        try {
            // assert that x must be an instance of the value class
            // e.g. assert(x instanceof $C)
            builder.assertInstanceOf(TypeTerms.eraseClassType(value.getClass()), task.getVariable(),
                "The actual value must must be an instance of the expected class.", false);
        } catch (Exception e) {
            return GenerationDecision.reject();
        }

        // if we can't find the bound of the value class in the task bound
        // then find it in the class loader again
        Bound valueInfo = task.getType().toRuntimeType().findSupertype(value.getClass());
        // When the task's bound does not contain the runtime class, its bound is loaded from the
        // class loader by name.
        if (valueInfo == null) {
            valueInfo = classLoaderProvider.resolveClass(value.getClass().getName());
        }

        // check that the bound of the value class matches the generation task
        assert value.getClass().getName().equals(valueInfo.getFullName()) : String
            .format("Expected %s equals %s", value.getClass().getName(), valueInfo.getFullName());

        // add a cast step to the current value
        CastExpression2 value_expr = builder.cast(valueInfo.toTypeTerm(), task.getVariable());
        // The same object is re-targeted at a cast to its runtime class, so the exploration sees
        // the concrete type instead of the declared one.
        GenerationTask task3 = task.copy().withTarget(task.getObject(), valueInfo.toTypeTerm(),
            value_expr);
        // The re-targeted task starts with no recorded accesses.
        task3 = task3.clearAccesses();

        // decrease the visit count of the object
        ObjectVisitInfo info = context.getObjectStates().get(task.getObject());
        // The visit count never goes below zero, and an object with no recorded state is left
        // untouched.
        if (info != null && info.numVisits > 0) {
            --info.numVisits;
        }
        return GenerationDecision.acceptWithExplorations(builder.buildBlock(),
            Collections.singletonList(task3));
    }

    /** Whether the type or one of its supertypes (superclasses and interfaces) has the class's name. */
    private static boolean hasSupertypeNamed(Class<?> type, Class<?> klass) {
        return AssertionUtils.hasSameName(type, klass) || ReflectionUtils2.getAllTypes(type).stream()
            .anyMatch(c -> AssertionUtils.hasSameName(c, klass));
    }
}
