/*
 * Turns the values recorded while a test ran into assertion steps for that test. collectAssertions
 * drains a queue of GenerationTasks kept in the AssertionContext, and generateAssertions works on
 * each task. It tries a fixed chain of strategies first, then built-in collection and map
 * handling, then object-state assertions, and finally a method-based strategy. toAssertions must
 * seed the context beforehand: it maps each recorded object to visit information and adds
 * field-access and getter steps to the context's shared builder. Any reflective call on a recorded
 * object goes through invokeGuarded and invokeRecorded, which run it under an observation clock,
 * collect the reads it made, and turn every failure into AssertionGenerationException.
 */
package com.zalviren.assertion.generator.core;

import com.zalviren.cover.agent.InjectedClockRuntime;
import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.system.WatchdogTimer;
import com.zalviren.cover.resolve.MemberProvider;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.service.assertion.strategy.api.AssertionStrategy;
import com.zalviren.tir.StepBlock;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.executor.ExecutionResult;
import com.zalviren.tir.executor.ReadRecorder;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.StaticMethodExpression;
import com.zalviren.tir.expression.field.FieldAccessStep;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.AssertionStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ClassTypeTerm;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.util.TypeHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.slf4j.Logger;

/**
 * The only instance state is the optional MemberProvider, so apart from the final method-based
 * fallback every step works through the context passed in.
 */
public class AssertionGenerator2 {
    private static final Logger LOG = LogSupport.getLogger(AssertionGenerator2.class);
    /**
     * When this is null, generateAssertions skips MethodStrategy and returns an empty list for
     * tasks that no earlier stage settled.
     */
    @Nullable
    private final MemberProvider coverContext;

    public AssertionGenerator2(@Nullable MemberProvider coverContext) {
        this.coverContext = coverContext;
    }

    /**
     * Works as a worklist loop. Strategies and collection handlers enqueue follow-up tasks during
     * generateAssertions, and those tasks are dequeued by this same loop, so it ends only when no
     * handler adds more work. The try/finally pops each task even if generation throws, which
     * keeps the context's task stack balanced.
     */
    public final List<AssertionStep> collectAssertions(GenerationTask task,
                                                       AssertionContext context) {
        context.enqueue(task);
        List assertions = new ArrayList();
        while (context.hasPendingTasks()) {
            GenerationTask next = context.dequeue();
            context.pushTask(next);
            try {
                assertions.addAll(generateAssertions(next, context));
            } finally {
                context.popTask(next);
            }
        }
        return assertions;
    }

    /**
     * Must run before collectAssertions so the context holds object states. An IdentityHashMap
     * keys values by reference, so two equal but distinct objects get separate entries, while a
     * later put for the same object replaces the earlier one.
     */
    public final void toAssertions(ExecutionResult executionResult, AssertionContext context) {
        Map objectStates = new IdentityHashMap();
        // Collects the child steps of every act step, such as receivers and arguments, so their
        // values are registered below even when they are not constructor or method results.
        Set accessedSteps = context.getSteps().stream().map(Step::children)
                .flatMap(Stream::of).collect(CollectorUtils.toSet());
        for (Map.Entry entry : executionResult.valuesByStep.entrySet()) {
            Step step = (Step) entry.getKey();
            // Primitive-typed steps are skipped because they have no fields or getters to inspect.
            if (!TypeTerms.isPrimitive(step.getType())) {
                Object value = entry.getValue();
                if (value != null) {
                    if (step instanceof ConstructorExpression) {
                        objectStates.put(value, new ObjectVisitInfo(step, 1, 1));
                    } else if (step instanceof StaticMethodExpression) {
                        objectStates.put(value, new ObjectVisitInfo(step, 1, 1));
                    } else if (step instanceof InstanceMethodExpression) {
                        // Instance-method results get 0 as the third ObjectVisitInfo argument;
                        // constructor results, static-method results and act-step children get 1.
                        objectStates.put(value, new ObjectVisitInfo(step, 1, 0));
                    } else if (accessedSteps.contains(step)) {
                        objectStates.put(value, new ObjectVisitInfo(step, 1, 1));
                    } else if (!context.isTracked(step)) {
                        continue;
                    }
                    // Field values found here also go into objectStates, so an object reached both
                    // as a step result and as a field keeps whichever entry was put last.
                    assertFieldValues(context, objectStates, step, value);
                    assertGetterValues(context, step, value);
                }
            }
        }
        context.withObjectStates(objectStates);
        // Checked once, before the loop. Because clearAccesses runs for every void act step that
        // was called, with two such steps only the second one's receiver and arguments stay
        // recorded.
        if (context.hasNoAccesses()) {
            for (ActStep actStep : context.getSteps()) {
                if (TypeTerms.voidType.equals(actStep.getType())
                 && executionResult.actCalled()) {
                    // record the values of the receiver and the arguments of void calls
                    context.clearAccesses();
                    context.recordAccessedFields(executionResult.valuesByStep.get(actStep.getTarget()));
                    for (Step argument : actStep.getArguments()) {
                        context.recordAccessedFields(executionResult.valuesByStep.get(argument));
                    }
                }
            }
        }
    }

    /**
     * For each observer method collected for the step's static type, calls it on the recorded
     * value through invokeRecorded. A getter that fails with AssertionGenerationException is
     * skipped, and a getter that returns null adds nothing. Otherwise an invocation of that getter
     * on the step, built from the observer's name and descriptor, is added to the shared builder.
     */
    private static void assertGetterValues(AssertionContext context, Step step,
                                           Object value) {
        TestTirBuilder tirContext = context.getTirContext();
        for (Map.Entry entry : AssertionUtils
                .collectObservers(step.getType(), context.getUserCodeInformation(), context.getLabel())
                .entrySet()) {
            NameAndDescriptor key = (NameAndDescriptor) entry.getKey();
            Method getter = (Method) entry.getValue();
            InvocationResult result;
            try {
                result = invokeRecorded(value, getter, context);
            } catch (AssertionGenerationException e) {
                continue;
            }
            if (result.value != null) {
                tirContext.invokeInstance(step.getType(), key.name, key.descriptor, step);
            }
        }
    }

    /**
     * Adds a field-access step on the step for every accessible field whose value is non-null and
     * whose bound is neither primitive nor literal. Each such value is then registered in
     * objectStates with that access step, so later tasks can refer to it.
     */
    private static void assertFieldValues(AssertionContext context,
                                          Map<Object, ObjectVisitInfo> objectStates,
                                          Step step, Object value) {
        TestTirBuilder tirContext = context.getTirContext();
        Set<Field> accessibleFields = ReflectionUtils.getAccessibleFields(value.getClass(),
                context.getLabel(), true);
        // Sorting by field name gives generated steps a stable order whatever the iteration order
        // of the returned set.
        Iterable<Field> accessibleFieldsIter = () -> accessibleFields.stream()
                .sorted(Comparator.comparing(Field::getName)).iterator();
        // The erased runtime class of the value is the base for fieldOf, so a field's bound comes
        // from the actual class rather than the step's declared type.
        Bound classBound = TypeTerms.eraseClassType(value.getClass()).toRuntimeType();
        for (Field field : accessibleFieldsIter) {
            Object fieldValue;
            try {
                fieldValue = AssertionUtils.getField(field, value);
            } catch (AssertionGenerationException e) { //thrown by getField()
                continue;
            }
            FieldAccessStep declaredField;
            if (fieldValue == null) {
                continue;
            }
            Bound fieldBound = classBound.fieldOf(field);
            if (fieldBound.isPrimitive() || fieldBound.isLiteral()) {
                continue;
            }
            // If the field's declaring class is a supertype of the step's static type, the field
            // is read directly. Otherwise the step is first cast to that class as found from the
            // runtime type. For example, a step typed as an interface whose value declares the
            // field in an abstract base class needs that cast.
            Optional maybeSuper = TypeTerms.asSupertype(step.getType(),
                    field.getDeclaringClass());
            if (maybeSuper.isPresent()) {
                declaredField = tirContext.fieldAccess((TypeDescriptor2) maybeSuper.get(), step, field.getName());
            } else {
                Optional maybeClassSuper = TypeTerms.asSupertype(TypeDescriptor2.of(value.getClass()),
                        field.getDeclaringClass());
                // Fields whose declaring class cannot be matched as a supertype even of the
                // runtime class are logged at debug level and skipped.
                if (!maybeClassSuper.isPresent()) {
                    LOG.debug("Field declared in {} which is not a supertype of {}",
                            field.getDeclaringClass(), value.getClass());
                    continue;
                }
                TypeDescriptor2 classSuper = (TypeDescriptor2) maybeClassSuper.get();
                declaredField = tirContext.fieldAccess(classSuper, tirContext.cast(classSuper,
                        step), field.getName());
            }
            objectStates.put(fieldValue,
                    new ObjectVisitInfo(declaredField, 1, 1));
        }
    }

    /**
     * Builds into a fresh TestTirBuilder that shares the context's symbol table, so the returned
     * block stays separate until generateAssertions appends it. If size() cannot be called, an
     * empty block comes back and nothing is pushed. The copied task carries a data access on the
     * collection and is pushed for the whole body. The finally block records accessed fields of
     * every built step and pops that task, whether assertion building succeeds or not.
     */
    private static StepBlock assertCollection(GenerationTask task, AssertionContext context) {
        assert task.getObject() != null : "task must have a non-null value";
        TestTirBuilder tirContext = TestTirBuilder.create(context.getTirContext().getSymbolTable());
        Object ofSize;
        try {
            ofSize = invokeSize(task, context);
        } catch (AssertionGenerationException e) { //thrown by size()
            return tirContext.buildBlock();
        }
        GenerationTask elementTaskParent = task.copy().addAccess(ObjectVisitInfo.ofData(task.getObject()));
        context.pushTask(elementTaskParent);
        try {
            // The value is treated as a map if either its static type or its runtime class is a
            // Map, and the bound chosen for casting follows from that.
            boolean isMap = (task.getType().matchesClass(Map.class::isAssignableFrom)) ||
                    (task.getObject() != null && Map.class.isAssignableFrom(task.getObject().getClass()));
            Bound collectionType;
            if (isMap) {
                if (task.getType().matchesClass(Map.class::isAssignableFrom)) {
                    collectionType = task.getType().toRuntimeType();
                } else {
                    collectionType = TypeTerms.eraseClassType(Map.class).toRuntimeType();
                }
            } else {
                // For a plain collection the bound is Collection<E>, with E taken from
                // elementType.
                collectionType = Bound.of(Collection.class,
                        new Bound[]{elementType((Collection<?>) task.getObject(), task.getType().toRuntimeType())});
            }
            Step variable;
            // The task variable is used as is only when its static type is already a Collection;
            // otherwise a cast to the computed bound is inserted so that size() and isEmpty() can
            // be invoked.
            if (task.getType().matchesClass(Collection.class::isAssignableFrom)) {
                variable = task.getVariable();
            } else {
                variable = tirContext.cast(collectionType.toTypeTerm(),
                        task.getVariable());
            }

            // The size from the real run decides the assertion. A size of 0 yields
            // assertEquals(true, isEmpty()), and a size of 3 yields assertEquals(3, size()).
            if (((Integer) ofSize).intValue() == 0) {
                tirContext.assertEquals(
                        tirContext.immediate(Boolean.TYPE, Boolean.TRUE),
                        tirContext.invokeInstance(collectionType.toTypeTerm(),
                                "isEmpty", "()Z", variable),
                        "The actual collection is empty.");
            } else {
                tirContext.assertEquals(
                        tirContext.immediate(Integer.TYPE, ofSize),
                        tirContext.invokeInstance(collectionType.toTypeTerm(),
                                "size", "()I", variable),
                        "The actual collection size must match the expected one.");

                // Only sets and lists get element assertions; other collections are checked by
                // size alone. Both helpers get elementTaskParent and this block's builder, so
                // their steps land in the returned block.
                if (task.getObject() instanceof Set) {
                    assertSetContains(elementTaskParent, context, ((Integer) ofSize).intValue(),
                            tirContext);
                } else if (task.getObject() instanceof List) {
                    assertListElements(elementTaskParent, context, ((Integer) ofSize).intValue(),
                            tirContext);
                }
            }
        } finally {
            tirContext.getSteps().forEach(context::recordAccessedFields);
            context.popTask(elementTaskParent);
        }
        return tirContext.buildBlock();
    }

    /**
     * Prefers the single type argument of the static bound, for example String for List<String>.
     * For a raw type it falls back to the erased runtime class of the first element, so only that
     * element decides. An empty raw collection gives Bound.DEFAULT.
     */
    private static Bound elementType(Collection<?> collection, Bound boxedUpperBound) {
        if (boxedUpperBound.isParameterized() &&
                boxedUpperBound.getTypeArguments().length == 1) {
            return boxedUpperBound.getTypeArguments()[0];
        } else if (!collection.isEmpty()) {
            return TypeTerms.eraseClassType(collection.iterator().next().getClass()).toRuntimeType();
        }
        return Bound.DEFAULT;
    }

    /**
     * Runs one strategy on the task. A produced block is added to the main builder as a helper,
     * and each AssertionStep in it is reported to the context's strategy. Explorations are
     * enqueued even when the decision is not final, so a strategy that passes still adds tasks for
     * collectAssertions to process.
     */
    private static GenerationDecision applyGenerator(AssertionContext context,
                                                     GenerationTask task,
                                                     AssertionStrategy valueStrategy) {
        GenerationDecision decision = valueStrategy.generateTests(context.getExecutor(), task);
        StepBlock steps;
        if ((steps = decision.assertion) != null) {
            context.getTirContext().addHelper(steps);
            steps.getSteps().stream().filter(AssertionStep.class::isInstance)
                    .forEach(step -> context.getStrategy().recordAssertion(step, task, context));
        }
        decision.explorations.forEach(context::enqueue);
        return decision;
    }

    /**
     * The first strategy whose decision is final ends processing, so the order of the list below
     * is the order of precedence, and a later strategy never sees a task an earlier one settled.
     * Tasks must have a depth above zero.
     */
    private List<AssertionStep> generateAssertions(GenerationTask task,
                                                   AssertionContext context) {
        assert task.getDepth() > 0 : String.format("Expected %d > 0", task.getDepth());
        // Strategies are created anew for every task, so no strategy state carries over between
        // tasks.
        List<AssertionStrategy> valueStrategies = Arrays.asList(new AssertionStrategy[]{
                new com.zalviren.combiner.rewrite.SameInstanceChecker(context),
                new com.zalviren.cover.commons.files.VariableDeclarationStrategy(),
                new com.zalviren.combiner.rewrite.NameSimplifier(),
                new com.zalviren.combiner.rewrite.DateAssertionBuilder(),
                new com.zalviren.combiner.inlining.VariableInliner(),
                new com.zalviren.combiner.ordering.MethodNameMatcher(),
                new com.zalviren.assertion.generator.core.assertions.InstanceStrategy(
                        context),
                new com.zalviren.assertion.generator.core.assertions.EqualsStrategy(
                        context),
                new com.zalviren.assertion.generator.core.assertions.ValueStrategy(
                        context),
                new com.zalviren.assertion.generator.core.assertions.ArrayStrategy(
                        context),
                new com.zalviren.assertion.generator.core.assertions.OptionalAssertions(
                        context),
                new com.zalviren.assertion.generator.core.assertions.ClassStrategy(),
                new com.zalviren.assertion.generator.core.assertions.IterableStrategy(
                        context)});
        for (AssertionStrategy valueStrategy : valueStrategies) {
            GenerationDecision decision;
            if ((decision = applyGenerator(context, task, valueStrategy)).finalDecision) {
                return decision.getAssertions();
            }
        }
        // Collections and maps are handled only after every listed strategy declined. Their blocks
        // are appended to the main builder instead of being added as helpers.
        if (task.getObject() instanceof Collection) {
            return appendSteps(context, assertCollection(task, context));
        }
        if (task.getObject() instanceof Map) {
            return appendSteps(context, assertMap(task, context));
        }
        // Object-state assertions come next. MethodStrategy runs last and only with a
        // MemberProvider, and its assertions are returned whether or not its decision is final.
        GenerationDecision decision;
        if ((decision = applyGenerator(context, task,
                new com.zalviren.assertion.generator.core.assertions.ObjectStateAssertions(
                        context))).finalDecision) {
            return decision.getAssertions();
        }
        if (coverContext != null) {
            return applyGenerator(context, task,
                    new com.zalviren.assertion.generator.core.assertions.MethodStrategy(
                            context, coverContext)).getAssertions();
        }
        return Collections.emptyList();
    }

    /**
     * Appends the whole block, with its non-assertion steps, to the main builder, but returns only
     * the AssertionStep instances for the caller's list.
     */
    private static List<AssertionStep> appendSteps(AssertionContext context,
                                                     StepBlock steps) {
        context.getTirContext().appendSteps(steps);
        return steps.getSteps().stream().filter(AssertionStep.class::isInstance)
                .map(AssertionStep.class::cast).collect(Collectors.toList());
    }

    /**
     * Generates assertions for a Map object
     *
     * @param task    represents a var with a Map value
     * @param context current context
     * @return test tir steps corresponding to the assertions for the Map
     */
    private static StepBlock assertMap(GenerationTask task, AssertionContext context) {
        // Unlike assertCollection, the task is pushed only after size() succeeds, so a failed size
        // call returns an empty block without a pop.
        assert task.getObject() != null : "task must have a non-null value";
        TestTirBuilder tirContext = TestTirBuilder.create(context.getTirContext().getSymbolTable());
        GenerationTask newTask;
        if (task.getObject() instanceof Map
                && ReflectionUtils.isObjectClass(TypeTerms.getClassName(task.getType()))) {
            //handle case: Object var = new HashMap();
            //we don't know the key/value type yet,
            //but we know that this is a map.
            newTask = task.copy()
                    .withTarget(task.getObject(), TypeTerms.eraseClassType(Map.class), task.getVariable())
                    //treat the size() invocation as a data access on this task
                    .addAccess(ObjectVisitInfo.ofData(task.getObject()));
        } else {
            //Handle case: Map<...> bla = ...
            newTask = task.copy()
                    .addAccess(ObjectVisitInfo.ofData(task.getObject()));
        }
        Object ofSize;
        try {
            ofSize = invokeSize(newTask, context);
        } catch (AssertionGenerationException e) { //thrown by size()
            return tirContext.buildBlock();
        }
        context.pushTask(newTask);
        // The map is read from the original task; newTask differs only in its target typing and
        // its added data access.
        Map<?, ?> map = (Map<?, ?>) task.getObject();
        // Key and value types come from the keySet() and values() return types of the static type,
        // with runtime fallbacks, and together form the Map<K, V> bound used for casts and
        // invocations.
        Bound keyBoundType = lookupKeyType(task, context, map);
        Bound valueBoundType = lookupValueType(task, context, map);
        Bound mapType = Bound.of(
                Map.class, new Bound[]{keyBoundType, valueBoundType});
        Step variable;
        // Here the variable's own type decides whether a cast is needed, not the task's declared
        // type.
        if (task.getVariable().getType().matchesClass(Map.class::isAssignableFrom
        )) {
            variable = task.getVariable();
        } else {
            variable = tirContext.cast(mapType.toTypeTerm(),
                    task.getVariable());
        }

        if (((Integer) ofSize).intValue() == 0) {
            tirContext.assertEquals(
                    tirContext.immediate(Boolean.TYPE, Boolean.TRUE),
                    tirContext.invokeInstance(mapType.toTypeTerm(),
                            "isEmpty", "()Z", variable),
                    "The actual map is empty.");
        } else {
            tirContext.assertEquals(
                    tirContext.immediate(Integer.TYPE, ofSize),
                    tirContext.invokeInstance(mapType.toTypeTerm(),
                            "size", "()I", variable),
                    "The actual map size must match the expected one.");
        }

        // Keys that are neither primitive nor literal cannot be written as immediates, so only the
        // size or isEmpty assertion is kept. The task is popped and accessed fields are recorded
        // before returning.
        if (!keyBoundType.isPrimitive() && !keyBoundType.isLiteral()) {
            // do not create asserts for keys that are neither primitive nor literal
            context.popTask(newTask);
            tirContext.getSteps().forEach(context::recordAccessedFields);
            return tirContext.buildBlock();

        }

        // The loop breaks once i exceeds the limit, so up to limit + 1 keys are handled. With a
        // limit of 2, keys at positions 0, 1 and 2 are used and the loop stops at position 3.
        int limit = context.scoreOf(task, ((Integer) ofSize).intValue());
        // Each key literal is typed with TypeHelper.unboxType applied to the key bound.
        Bound boxedBound = TypeHelper.unboxType(keyBoundType);
        int i = 0;
        for (Object key : map.keySet()) {
            if (i > limit) {
                break;
            }
            ImmediateExpression keyLiteral = tirContext.immediate(boxedBound.toTypeTerm(),
                    key);

            Object output = map.get(key);

            // Values that are neither primitive nor literal are not compared directly. If the
            // context strategy matches their type, a deeper task is enqueued whose variable is
            // map.get(key), so collectAssertions explores the value later. Otherwise the only
            // assertion is that the key is present.
            if (!valueBoundType.isPrimitive() && !valueBoundType.isLiteral()) {

                if (context.getStrategy().matches(valueBoundType, context)) {
                    context.enqueue(
                            task.copy()
                                    .withTarget(output,
                                            valueBoundType.toTypeTerm(),
                                            tirContext.invokeInstance(mapType.toTypeTerm(), "get",
                                                    "(Ljava/lang/Object;)Ljava/lang/Object;",
                                                    variable, keyLiteral))
                                    .incrementDepth());
                } else {
                    //check key for containment instead
                    ActStep contains = tirContext.invokeInstance(mapType.toTypeTerm(),
                            "containsKey",
                            "(Ljava/lang/Object;)Z", variable, keyLiteral);
                    tirContext.assertEquals(tirContext.immediate(tirContext.getSymbolTable().resolveType(
                            "boolean"),
                            Boolean.TRUE), contains,
                            "The map must contain the key.");
                }

            } else {
                // Primitive and literal values are compared by asserting that map.get(key) equals
                // an immediate built from the recorded value.
                Bound valueBoxedBound = TypeHelper
                        .unboxType(valueBoundType);
                ActStep getStep = tirContext.invokeInstance(mapType.toTypeTerm(), "get",
                        "(Ljava/lang/Object;)Ljava/lang/Object;",
                        variable, keyLiteral);
                Step immediateStep = tirContext.immediate(valueBoxedBound.toTypeTerm(),
                        output);
                // Literal-typed values are wrapped in a constructor call of the raw value class
                // taking the immediate. If the boxed bound's descriptor were Ljava/lang/String;,
                // the constructor descriptor would be (Ljava/lang/String;)V.
                if (valueBoundType.isLiteral()) {
                    //wrap the literal in a constructor call of the value type
                    String description = "(" + valueBoxedBound.getDescriptor() + ")V";
                    immediateStep = tirContext.construct(new ClassTypeTerm(valueBoundType.getRawClass()),
                            description, new Step[]{immediateStep});
                }
                tirContext.assertEquals(immediateStep, getStep,
                        "The actual value for the key must match the expected one");
            }
            i++;
        }
        // Reached only for primitive or literal keys: accessed fields are recorded from every
        // built step, and then newTask is popped.
        tirContext.getSteps().forEach(context::recordAccessedFields);
        context.popTask(newTask);
        return tirContext.buildBlock();
    }

    /**
     * Uses the single type argument of the keySet() return type resolved on the static type. If
     * there is none, the first key's runtime class is resolved through the executor, and an empty
     * map gives Bound.DEFAULT. Lookup failures are rethrown to the caller.
     */
    private static Bound lookupKeyType(GenerationTask task,
                                       AssertionContext context,
                                       Map<?, ?> map) {
        Bound keySetInfo;
        try {
            keySetInfo = AssertionUtils.resolveMethod(task.getType().toRuntimeType(), "keySet", new Class[0]);
        } catch (RuntimeException ex) {
            new StringBuilder("Failed to look up keySet method in ").append(task.getType())
                    .append(" for value of class ").append(task.getObject().getClass());
            throw ex;
        }
        Bound keyBoundType;
        if (keySetInfo != null && keySetInfo.isParameterized() && keySetInfo.getTypeArguments().length == 1) {
            keyBoundType = keySetInfo.getTypeArguments()[0];
        } else if (!map.isEmpty()) {
            keyBoundType = context.getExecutor().resolveClass(map.keySet().iterator().next().getClass().getName());
        } else {
            keyBoundType = Bound.DEFAULT;
        }
        return keyBoundType;
    }

    /**
     * Uses the single type argument of the values() return type when present. Otherwise it
     * collects the class names of all non-null values and resolves one only if exactly one
     * distinct name occurs. Values 1 and 2L give two names and thus Bound.DEFAULT, as does a map
     * whose values are all null.
     */
    private static Bound lookupValueType(GenerationTask task,
                                         AssertionContext context,
                                         Map<?, ?> map) {
        Bound result;
        Bound valuesInfo;
        try {
            valuesInfo = AssertionUtils.resolveMethod(task.getType().toRuntimeType(), "values", new Class[0]);
        } catch (RuntimeException ex) {
            new StringBuilder("Failed to look up values method in ").append(task.getType())
                    .append(" for value of class ").append(task.getObject().getClass());
            throw ex;
        }
        if (valuesInfo != null
                && valuesInfo.isParameterized() && valuesInfo.getTypeArguments().length == 1) {
            result = valuesInfo.getTypeArguments()[0];
        } else {
            Set<String> valueStates = new LinkedHashSet<>();
            for (Object hasClass : map.values()) {
                if (hasClass != null) {
                    valueStates.add(hasClass.getClass().getName());
                }
            }
            if (valueStates.size() == 1) {
                result = context.getExecutor().resolveClass(valueStates.stream().findAny().get());
            } else {
                result = Bound.DEFAULT;
            }
        }
        return result;
    }

    /**
     * Element assertions need a primitive or literal element type, taken from the static type's
     * single type argument or else Object resolved by the executor; any other type returns without
     * assertions. For up to limit + 1 elements, it asserts that contains(element) on the task
     * variable returns true. It invokes on the task's own variable and type, not on the cast built
     * in assertCollection.
     */
    private static void assertSetContains(GenerationTask task,
                                          AssertionContext context,
                                          int size,
                                          TestTirBuilder tirContext) {
        assert task.getObject() != null : "task must have a non-null value";
        Set<?> set = (Set<?>) task.getObject();
        Bound elementType = task.getType().toRuntimeType().isParameterized()
                && task.getType().toRuntimeType().getTypeArguments().length == 1
                ? task.getType().toRuntimeType().getTypeArguments()[0]
                : context.getExecutor().resolveClass(Object.class.getName());
        if (!(elementType.isPrimitive() || elementType.isLiteral())) {
            return;
        }
        int limit = context.scoreOf(task, size);
        int i = 0;
        for (Object element : set) {
            if (i > limit) {
                break;
            }
            ImmediateExpression expected = tirContext.immediate(
                    TypeHelper.unboxType(elementType).toTypeTerm(), element);
            ActStep actual = tirContext.invokeInstance(task.getType(),
                    "contains", "(Ljava/lang/Object;)Z",
                    task.getVariable(), expected);
            tirContext.assertEquals(
                    tirContext.immediate(context.getExecutor().resolveType("boolean"),
                            Boolean.TRUE),
                    actual,
                    "The set must contain that element"
            );
            i = i + 1;
        }
    }

    /**
     * Asserts only the elements at both ends of the list. With size 10 and a halved score of 2,
     * indices above 2 and below 7 are skipped, so elements 0, 1, 2, 7, 8 and 9 are used. Each
     * chosen index pushes a task carrying an element data access and pops it in the finally block,
     * even if building fails.
     */
    private static void assertListElements(GenerationTask task,
                                           AssertionContext context,
                                           int size,
                                           TestTirBuilder tirContext) {
        assert task.getObject() != null : "task must have a non-null value";
        List<?> list = (List<?>) task.getObject();
        Bound elementType = elementType(list, task.getType().toRuntimeType());
        int limit = AssertionUtils.halve(context.scoreOf(task, size));
        int i = 0;
        for (Object element : list) {
            // only the elements at both ends of the list are asserted
            if (i > limit && i < size - 1 - limit) {
                i++;
                continue;
            }
            ImmediateExpression indexLiteral = tirContext.immediate(TypeTerms.intType,
                    Integer.valueOf(i));
            GenerationTask newTask = task.copy()
                    .addAccess(ObjectVisitInfo.ofDataElement(list, i));
            context.pushTask(newTask);
            try {
                //the input may not be typed as List, so cast explicitly to List
                Step listVariable =
                        task.getType().matchesClass(List.class::isAssignableFrom)
                                ? task.getVariable()
                                : tirContext.cast(
                                new ClassTypeTerm(List.class,
                                        elementType.toTypeTerm()),
                                task.getVariable());
                ActStep actual = tirContext.invokeInstance(listVariable.getType(),
                        "get",
                        "(I)Ljava/lang/Object;", listVariable, indexLiteral);
                // Primitive and literal elements are compared directly, and that assertion's
                // accessed fields are recorded at once.
                if (elementType.isPrimitive() || elementType.isLiteral()) {
                    context.recordAccessedFields(tirContext.assertEquals(tirContext.immediate(
                            TypeHelper.unboxType(elementType).toTypeTerm(), element
                    ), actual, "The " + i + "-th list value must match the expected one."));
                } else {
                    // Other elements are explored later at depth + 1 with the get call as their
                    // variable, but only if they are collections or maps or the context strategy
                    // matches their type; all others get no assertion at all.
                    if ((element instanceof Collection)
                            || (element instanceof Map)
                            || context.getStrategy().matches(elementType, context)) {
                        context.enqueue(newTask.copy().withTarget(element, elementType.toTypeTerm(),
                                actual).incrementDepth());
                    }
                }
            } finally {
                context.popTask(newTask);
            }
            i++;
        }
    }

    /**
     * Holds a reflective call's return value, which may be null, together with the reads
     * ReadRecorder captured; the constructor asserts that the read set is non-null.
     */
    public static final class InvocationResult {
        public InvocationResult(@Nullable Object value, Set<Access> recordedReads) {
            assert recordedReads != null : "Observer read access set should not be null";
            this.value = value;
            this.recordedReads = recordedReads;
        }

        @Nullable public final Object value;
        public final Set<Access> recordedReads;
    }

    @SneakyThrows
    public static InvocationResult invokeRecorded(Object value,
                                                  Method method,
                                                  AssertionContext context,
                                                  Object... args)
            throws AssertionGenerationException {
        MethodInvoker.Result invokeReflective;
        WatchdogTimer.stop();
        try (InjectedClockRuntime.InjectedClock clock = InjectedClockRuntime.InjectedClock.observation()) {
            invokeReflective = MethodInvoker.invoke(method, value, args);
        }
        if (invokeReflective.getError() instanceof TimeoutException) {
            Object[] required = new Object[]{method.getName(), value.getClass(),
                    AssertionContext.getTimeout().toMillis(), invokeReflective.getError()};
            throw new AssertionGenerationException(invokeReflective.getError());
        }
        if (invokeReflective.getError() instanceof InterruptedException) {
            Object[] required = new Object[]{method.getName(), value.getClass(),
                    invokeReflective.getError()};
            throw new AssertionGenerationException(invokeReflective.getError());
        }
        if (invokeReflective.getError() != null) {
            Object[] required = new Object[]{method.getName(), value.getClass(),
                    invokeReflective.getError()};
            throw new AssertionGenerationException(invokeReflective.getError());
        }
        if (invokeReflective.getException() != null) {
            Object[] required = new Object[]{method.getName(), value.getClass(),
                    invokeReflective.getException()};
            throw new AssertionGenerationException(invokeReflective.getException());
        }
        return new InvocationResult(invokeReflective.getValue(), ReadRecorder.INSTANCE.getRecordedReads());
    }

    /**
     * Looks up a method named size on the runtime class and calls it through invokeGuarded, so the
     * context strategy can still refuse the call. Any exception, including a failed lookup or a
     * refusal, becomes AssertionGenerationException. Callers cast the returned value to Integer.
     */
    @SneakyThrows
    private static Object invokeSize(GenerationTask task, AssertionContext context)
            throws AssertionGenerationException {
        assert task.getObject() != null : "task must have a non-null value";
        try {
            Method method = ReflectionUtils2.findMethodOrThrow(task.getObject().getClass(), "size");
            return invokeGuarded(task, method, context).value;
        } catch (Exception e) {
            task.getObject().getClass();
            throw new AssertionGenerationException(e);
        }
    }

    /**
     * The execution count rises before the applicability check, so calls the strategy refuses are
     * counted too. A refusal throws AssertionGenerationException without a cause; otherwise the
     * call is made on the task's object.
     */
    @SneakyThrows
    public static InvocationResult invokeGuarded(GenerationTask task,
                                                 Method method, AssertionContext context,
                                                 Object... args)
            throws AssertionGenerationException {
        assert task.getObject() != null : "task must have a non-null value";
        context.incrementExecutionCount();
        if (!context.getStrategy().isApplicable(method, task, context)) {
            throw new AssertionGenerationException();
        }
        return invokeRecorded(task.getObject(), method, context, args);
    }

    /**
     * Object itself is never assertable; any other class is assertable only when ReflectionUtils
     * reports it as a JDK class.
     */
    public static boolean isAssertable(Class<?> outputClass) {
        if (ReflectionUtils.isObjectClass(outputClass.getName())) {
            return false;
        }
        return ReflectionUtils.isJdkClass(outputClass.getName());
    }
}
