package com.zalviren.assertion.generator.core.assertions;

import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.AssertionGenerationException;
import com.zalviren.assertion.generator.core.AssertionGenerator2;
import com.zalviren.assertion.generator.core.AssertionUtils;
import com.zalviren.assertion.generator.core.GenerationDecision;
import com.zalviren.assertion.generator.core.GenerationTask;
import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.sandbox.mock.MockDetector;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Predicate;

/**
 * Generates assertions on the state of an object that is visible through its observer
 * methods and its fields, by producing a follow-up generation task for each of them.
 */
public class ObjectStateAssertions implements AssertionStrategy {
    static {
        LogSupport.getLogger(ObjectStateAssertions.class);
    }

    private final AssertionContext context;

    public ObjectStateAssertions(final AssertionContext context) {
        this.context = context;
    }

    @Override
    public final GenerationDecision generateTests(
            final ClassLoaderProvider classLoaderProvider,
            final GenerationTask task) {

        //inspect the object for methods and fields
        final TestTirBuilder builder = TestTirBuilder.create(classLoaderProvider);
        // Observer-method explorations come first, then field explorations, and this order is kept
        // in the returned list.
        final List<GenerationTask> explorations = new ArrayList<>();
        explorations.addAll(methodAssertions(task, context, builder, classLoaderProvider));
        explorations.addAll(fieldAssertions(task, context, builder));

        // Rejects only when no step and no exploration was produced; otherwise the builder's steps
        // and the explorations are returned together.
        if (builder.getSteps().isEmpty() && explorations.isEmpty()) {
            return GenerationDecision.reject();
        }

        return GenerationDecision.acceptWithExplorations(builder.buildBlock(), explorations);
    }

    /**
     * @return Generation tasks needed to evaluate an assertion on an object's method. Returns
     *         a list of generation tasks, one per object's accessor that can be inspected
     */
    private static List<GenerationTask> methodAssertions(
            final GenerationTask task,
            final AssertionContext context,
            final TestTirBuilder builder,
            final ClassLoaderProvider classLoaderProvider) {

        // Precondition: the task must carry an object. The assert is only checked when assertions
        // are enabled.
        assert task.getObject() != null : "task must have a non-null value";

        //mock instances are not inspected
        if (
                MockDetector.isMockInstance(classLoaderProvider.getClassLoader(), task.getObject())) {
            return Collections.emptyList();
        }

        // The sorted map makes observers run in a fixed order, so the generated explorations are
        // deterministic.
        final SortedMap<NameAndDescriptor, Method> methods
                = AssertionUtils.collectObservers(task.getType(), context.getUserCodeInformation(), context.getLabel());

        final List<GenerationTask> explorations = new ArrayList<>();
        for (Map.Entry<NameAndDescriptor, Method> entry : methods.entrySet()) {
            final NameAndDescriptor nameAndDescriptor = entry.getKey();
            final Method method = entry.getValue();

            //skip methods that the test already calls
            if (context.tirCallsMethod(method)) {
                continue;
            }

            //calling the method may fail, if it does then disqualify it for an assertion
            final AssertionGenerator2.InvocationResult result;
            try {
                // Observers are invoked with no arguments. An exception here drops only this
                // method, and the loop goes on to the next one.
                result = AssertionGenerator2.invokeGuarded(task, method, context, new Object[0]);
            } catch (AssertionGenerationException e) {
                continue;
            }

            final Step step = builder.invokeInstance(
                    task.getType(),
                    nameAndDescriptor.name,
                    nameAndDescriptor.descriptor,
                    task.getVariable());

            // Each exploration targets the returned value, typed by the resolved step. It carries
            // the reads recorded during the call and counts both a deeper level and an extra
            // observer call.
            explorations.add(
                    task.copy()
                            .withTarget(result.value, step.getType(), step)
                            .withAccesses(result.recordedReads)
                            .incrementDepthAndObserverCalls());
        }

        return explorations;
    }

    /**
     * @return Generation tasks needed to generate an assertion on each of the object's fields.
     * Returns a list of generation tasks for each of the object's field that has a bound
     * and can be inspected.
     */
    private List<GenerationTask> fieldAssertions(
            final GenerationTask task,
            final AssertionContext context,
            final TestTirBuilder builder) {

        assert task.getObject() != null : "task must have a non-null value";

        // Holds the names of fields already exposed through observers. Only the map values are
        // used, and insertion order is kept.
        final Set<String> fields = new LinkedHashSet<>();
        for (Map.Entry<?, String> entry
                : context.getUserCodeInformation().gettersOf(TypeTerms.getClassName(task.getType())).entrySet()) {
            fields.add(entry.getValue());
        }

        final List<GenerationTask> explorations = new ArrayList<>();
        // Taken before the loop, so the class this pass registers below still has all its statics
        // explored here.
        final boolean ignore = task.getType().anyClassMatches((Predicate<Class<?>>) context::isExcludedClass);
        for (final Field field : AssertionUtils.getFields(task.getObject().getClass(), context.getLabel())) {
            //skip excluded statics and fields already covered by observers
            if (Modifier.isStatic(field.getModifiers()) && ignore || fields.contains(field.getName())) {
                continue;
            }
            //get the field value, if that fails, move to the next candidate
            final Object value;
            try {
                // The field is read before the bound check, so an unreadable field is dropped even
                // when it has a bound.
                value = AssertionUtils.getField(field, task.getObject());
            } catch (AssertionGenerationException e) {
                continue;
            }

            //skip fields without a bound
            Bound bound = task.getType().toRuntimeType().fieldNamed(field.getName());
            if (bound == null) {
                continue;
            }

            //ignore fields we don't care about
            String name = field.getName();
            // Bean-factory and CGLIB-generated fields are never explored.
            boolean ignored = name.equals("$$beanFactory") || name.startsWith("CGLIB$");
            if (ignored) {
                continue;
            }

            Step step;
            final Access observedField;
            if (Modifier.isStatic(field.getModifiers())) {
                // Registering the declaring class means a later task whose type matches it skips
                // that class's static fields, so each static field is explored once.
                context.addExcludedClass(field.getDeclaringClass());
                // Static accesses are keyed by class, instance accesses by the object.
                observedField = new Access(field.getDeclaringClass(), field.getName());
                step = builder.staticFieldGet(
                        task.getType(),
                        field.getName(),
                        ReflectionUtils2.isFinal(field));
            } else {
                observedField = new Access(task.getObject(), field.getName());
                Bound declaringClassBound = task.getType().toRuntimeType().findSupertype(field.getDeclaringClass());
                // An instance field needs its declaring class bound to resolve the field step.
                // Without that bound it is skipped, and no side effect has happened yet on this
                // path.
                if (declaringClassBound == null) {
                    //not bound so again, bail
                    continue;
                }

                step = builder.fieldAccess(
                        declaringClassBound.toTypeTerm(),
                        task.getVariable(),
                        field.getName());
            }

            // Field explorations count a deeper level but not an observer call.
            explorations.add(task.copy()
                    .withTarget(value, bound.toTypeTerm(), step)
                    .addAccess(observedField)
                    .incrementDepth());
        }

        return explorations;
    }
}
