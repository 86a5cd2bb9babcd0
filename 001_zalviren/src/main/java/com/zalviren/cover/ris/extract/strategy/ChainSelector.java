/*
 * Picks the recorded invocation most likely to have produced a target object and adds a call step
 * for it to a step graph. resolve gathers candidates from the model: calls that start before the
 * use's deadline, pass visibility and type checks, and are not reflective dead ends. It prefers a
 * static call, taking one declared on the object's own class first, and otherwise takes the first
 * instance call. If the chosen call returned an array holding the object rather than the object
 * itself, applyChain adds one element-access step per nesting level. All lookups go through the
 * shared SpringContextModel and the package of the document's target method.
 */
package com.zalviren.cover.ris.extract.strategy;

import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.ris.extract.TestDocument;
import com.zalviren.cover.ris.arrange.ArrangeStep;
import com.zalviren.cover.ris.extract.step.GraphEditor;
import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.reflect.ReflectionUtils;
import com.zalviren.cover.ris.trace.ArrayValue;
import com.zalviren.cover.ris.trace.ConstructorInvocation;
import com.zalviren.cover.ris.trace.Event;
import com.zalviren.cover.ris.trace.InstanceInvocation;
import com.zalviren.cover.ris.trace.Invocation2;
import com.zalviren.cover.ris.trace.SpringContextModel;
import com.zalviren.cover.ris.trace.Tag;
import com.zalviren.cover.ris.trace.UnknownTag;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.shaded.org.objectweb.asm.commons.Method;
import com.zalviren.tir.stacktrace.ExpressionPredicate;
import com.zalviren.tir.types.TypeTerms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Selects the most likely invocation that resulted in an object.
 */
public class ChainSelector implements InvocationSelector {

    private static final Logger LOGGER = LogSupport.getLogger(ChainSelector.class);

    /**
     * Signatures of get(Object) on HashMap and TreeMap and get(int) on ArrayList and LinkedList;
     * removeCollectionGetters uses them to drop candidates that only fetch the object out of one
     * of these collections.
     */
    private static final Set<MethodSignature> COLLECTION_GETTERS;

    static {

        final Set<MethodSignature> tmp = new LinkedHashSet<>();
        // ASM parses the Java-style declaration into a name and a JVM descriptor, so "Object
        // get(int)" yields name get and descriptor (I)Ljava/lang/Object;.
        Method asm = Method.getMethod("Object get(Object)");
        tmp.add(MethodSignature.of(HashMap.class.getName(), asm.getName(), asm.getDescriptor()));
        tmp.add(MethodSignature.of(TreeMap.class.getName(), asm.getName(), asm.getDescriptor()));
        asm = Method.getMethod("Object get(int)");
        tmp.add(MethodSignature.of(ArrayList.class.getName(), asm.getName(), asm.getDescriptor()));
        tmp.add(MethodSignature.of(LinkedList.class.getName(), asm.getName(), asm.getDescriptor()));
        COLLECTION_GETTERS = tmp;
    }

    private final ClassInfoIndex classInfoIndex;
    /**
     * The trace model is queried for every candidate list, class name, callee list, recorded value
     * and class load in this selector.
     */
    private final SpringContextModel invocations;
    private final ExpressionPredicate typeChecker;
    private final ClassLoader classLoader;
    private final String packageName;
    /**
     * When true, collectCandidates also returns calls already recorded beneath calls in the graph
     * instead of filtering them out.
     */
    private final boolean returnAllCandidates;

    public ChainSelector(TestDocument document,
                         ExpressionPredicate typeChecker,
                         ClassLoader classLoader,
                         boolean returnAllCandidates) {
        classInfoIndex = document.classInfoIndex;
        invocations = document.model;
        this.typeChecker = typeChecker;
        this.classLoader = classLoader;
        // packageName holds the package name of document.target's method.
        // isAccessible checks visibility against this package.
        packageName = ClassNames.getPackageName(document.target.method.className);
        this.returnAllCandidates = returnAllCandidates;
    }

    @Override
    public final Node2 resolve(final Tag value, final ArrangeStep use, final StepGraph graph) {

        if (value.isMember()) return null;

        assert value instanceof ConstructorInvocation || value instanceof UnknownTag
            : String.format("Expected value instanceof ConstructorInvocation or UnknownObjectValue but got %s",
                value.getClass().getName());

        // Candidates arrive sorted in reverse natural order with collection getters removed; both
        // pickers below take the first match, so this order decides the winner.
        final List<Invocation2> candidates = collectCandidates(value, use, graph);
        // Only a ConstructorInvocation can yield a class initialiser; for an UnknownTag this is
        // always null.
        final InstanceInvocation clinit = findClassInitializer(value, use.getConsumer().event);

        if (clinit != null) {
            final List<Invocation2> methods = invocations.beansOfContext(value, true)
                .stream()
                .filter(invocation -> invocation.getStart() > clinit.getEnd())
                .filter(invocation -> isAccessible(invocation.method))
                .sorted()
                .collect(Collectors.toList());

            value.describe();
            final int numMethods = methods.size();
        }

        // Prefer a static invocation among the candidates.
        InstanceInvocation winner = pickStaticInvocation(value, candidates);

        // Pick first instance if no matching static call.
        if (winner == null) winner = pickFirstInstance(candidates);

        if (winner == null) return null; // not found

        // The winner comes from candidates filtered by getStart() < deadline, so this holds for
        // any candidate collectCandidates returned.
        assert winner.getStart() < InvocationSelector.deadlineIndex(use)
            : String.format("Expected invocation.index() < ChainSelector.deadlineIndex(use) but invocation.index() = %d and ChainSelector.deadlineIndex(use) = %d",
                winner.getStart(), InvocationSelector.deadlineIndex(use));

        final GraphEditor g = graph.edit();
        final Call invocationStep = g.simpleInvocationStep(winner);

        // Identity comparison: when the call returned the object itself, the plain call step is
        // the full result.
        if (winner.result == value) return invocationStep;

        assert winner.result instanceof ArrayValue
            : String.format("Expected invocation.returnValue instanceof ArrayValue but got %s",
                winner.result.getClass().getName());

        // Otherwise the object sits somewhere inside the returned array, possibly nested, and must
        // be reached by indexing.
        return applyChain(g, (ArrayValue) winner.result, value, invocationStep);
    }

    private Node2 applyChain(final GraphEditor g,
                            final ArrayValue array,
                            final Tag value,
                            final Node2 parent) {
        // Filled by findArrayPath with one index per nesting level, outermost first.
        final Stack<Integer> path = new Stack<>();
        final boolean success = findArrayPath(path, array, value);
        assert !path.isEmpty() : "Array '" + array + "' should contain value '" + value + "'";

        Node2 result = parent;
        // Stack iteration runs from bottom to top, so indexes apply outermost first; for a result
        // [a, [b, value]] the path is [1, 1], giving parent[1][1] as two nested argument steps on
        // constant 1.
        for (final int idx : path) {
            result = g.argumentStep(value, result, g.constantStep(idx));
        }
        return result;
    }

    /**
     * Depth-first search by identity that pushes an index on entry to each element and pops it
     * when that subtree lacks the value; on true the stack holds the full path, on false it is
     * left as it was on entry.
     */
    private boolean findArrayPath(final Stack<Integer> path, final ArrayValue array, final Tag value) {
        for (int i = 0; i < array.values.length; i++) {
            final Tag element = array.values[i];
            if (element == value) {
                path.push(i);
                return true;
            }
            if (element instanceof ArrayValue) {
                path.push(i);
                final boolean success = findArrayPath(path, (ArrayValue) element, value);
                if (success) return true;
                path.pop();
            }
        }
        return false;
    }

    private List<Invocation2> collectCandidates(final Tag value,
                                               final ArrangeStep use,
                                               final StepGraph graph) {

        // Collects every call recorded beneath calls already in the graph, so the non-returnAll
        // result excludes invocations that the graph already performs indirectly.
        final Set<Invocation2> graphContent = new LinkedHashSet<>();
        for (final Call step : graph.getCalls()) {
            for (final Invocation2 invocation : callsWithin(step.event)) {
                graphContent.add(invocation);
            }
        }

        final int deadline = InvocationSelector.deadlineIndex(use);
        final List<Invocation2> allInstances = invocations.beansOfContext(value, true);
        // Each filter keeps a call only if it starts before the deadline, its method is accessible
        // from the target's package, isLoadable reports false, it does not take the value itself
        // as an argument, it is not Constructor.newInstance, and it passes isInvokable.
        final List<Invocation2> candidates = allInstances
            .stream()
            .filter(invocation -> invocation.getStart() < deadline)
            .filter(invocation -> isAccessible(invocation.method))
            .filter(invocation -> !isLoadable(invocation))
            .filter(invocation -> Arrays.stream(invocation.arguments).noneMatch(argument -> argument == value))
            .filter(invocation ->
                !(invocation.method.className.equals("java.lang.reflect.Constructor") &&
                    invocation.method.methodName.equals("newInstance")))
            .filter(this::isInvokable)
            .filter(invocation -> {
                // Only static calls are screened for JDK-internal owners; instance calls on such
                // classes pass this filter.
                boolean jdkInternal = false;
                if (invocation.isStatic()) {
                    final String cls = invocation.method.className;
                    jdkInternal = cls.startsWith("jdk.") ||
                        cls.startsWith("sun.") ||
                        cls.startsWith("com.sun.");
                }
                return !jdkInternal;
            })
            .sorted(Collections.reverseOrder())
            .collect(Collectors.toList());

        // Removes getter calls in place, unless every candidate is a getter.
        removeCollectionGetters(candidates);

        final List<Invocation2> potentials = candidates.stream()
            .filter(invocation -> !graphContent.contains(invocation))
            .collect(Collectors.toList());

        value.describe();

        if (returnAllCandidates) return candidates;
        return potentials;
    }

    /** The calls recorded within event. */
    private List<Invocation2> callsWithin(final Event event) {
        // Callees that are not Invocation2 are dropped, so other recorded events beneath the event
        // never reach the candidate logic.
        return invocations.calleesOf(event).stream()
            .filter(Invocation2.class::isInstance)
            .map(Invocation2.class::cast)
            .collect(Collectors.toList());
    }

    /**
     * Indexes are gathered from the end backwards, so each removal leaves the lower indexes still
     * to be removed valid. For [get, foo, get], the indexes are [2, 0] and the list becomes [foo].
     * If all entries are getters, nothing is removed, so the caller still has something to choose
     * from.
     */
    private static void removeCollectionGetters(final List<Invocation2> candidates) {
        final List<Integer> getterIndexes = new ArrayList<>();
        for (int i = candidates.size() - 1; i >= 0; i--) {
            final Invocation2 candidate = candidates.get(i);
            if (COLLECTION_GETTERS.contains(candidate.method)) getterIndexes.add(i);
        }
        if (getterIndexes.size() != candidates.size()) {
            // index is a primitive int, so List.remove(int) removes by position rather than by
            // equal element.
            for (final int index : getterIndexes) candidates.remove(index);
        }
    }


    /**
     * Obtain the class initialiser, if any, among the calls of the given event.
     *
     * @param value The object we are hoping to synthesise.
     * @param event The event whose calls are searched.
     * @return The class initialiser or {@code null}.
     */
    @Nullable
    private InstanceInvocation findClassInitializer(final Tag value, final Event event) {
        assert value instanceof ConstructorInvocation || value instanceof UnknownTag
            : String.format("Expected value instanceof ConstructorInvocation or UnknownObjectValue but got %s",
                value.getClass().getName());

        if (value instanceof UnknownTag) return null;

        // The model maps the constructed object to its class name, which is matched against the
        // owner of a <clinit> call.
        final String cls = invocations.nameOf(value);
        for (final Invocation2 candidate : callsWithin(event)) {
            final MethodSignature method = candidate.method;
            // Returns the first matching static initialiser among the event's direct callees in
            // recorded order.
            if (method.className.equals(cls) && method.methodName.equals("<clinit>"))
                return (InstanceInvocation) candidate;
        }
        return null;
    }

    /**
     * Review the {@code candidates} to identify a static {@link InstanceInvocation}.
     *
     * @param tag   The tag we are trying to fix by chaining.
     * @param invocations The list of potential candidates from most to least suitable.
     * @return The first static invocation, if any or {@code null}.
     */
    @Nullable
    private static InstanceInvocation pickStaticInvocation(final Tag tag,
                                             final List<Invocation2> invocations) {
        // Keeps candidate order, so the first static call found is also the most suitable per the
        // caller's sort.
        final List<InstanceInvocation> staticInvocations = new ArrayList<>();
        for (final Invocation2 candidate : invocations) {
            if (candidate instanceof InstanceInvocation) {
                final InstanceInvocation call = (InstanceInvocation) candidate;
                if (call.isStatic()) staticInvocations.add(call);
            }
        }
        if (staticInvocations.isEmpty()) return null;

        // Prefer a static call declared on the object's own class.
        if (tag instanceof ConstructorInvocation) {
            final String targetClazz= ((ConstructorInvocation) tag).method.className;
            for (final InstanceInvocation staticCall : staticInvocations) {
                if (staticCall.method.className.equals(targetClazz)) {
                    return staticCall;
                }
            }
        }

        // With no static call on the object's own class, or for an UnknownTag, the first static
        // candidate wins.
        return staticInvocations.get(0);
    }

    /**
     * Find the first instance in candidates, if any.
     *
     * @param candidates The candidate invocations.
     * @return The first instance invocation, if any. Otherwise, {@code null}.
     */
    @Nullable
    private static InstanceInvocation pickFirstInstance(final List<Invocation2> candidates) {
        // Only non-static InstanceInvocations count; other Invocation2 kinds are skipped.
        final List<InstanceInvocation> instances = new ArrayList<>();
        for (final Invocation2 candidate : candidates) {
            if (candidate instanceof InstanceInvocation) {
                final InstanceInvocation call = (InstanceInvocation) candidate;
                if (!call.isStatic()) instances.add(call);
            }
        }
        if (instances.isEmpty()) return null; // not found

        return instances.get(0);
    }

    /**
     * Determine whether a method is accessible or otherwise. Take care of unmodelled proxies.
     * @param method The method to be considered.
     * @return {@code true} when accessible, otherwise {@code false}.
     */
    private boolean isAccessible(final MethodSignature method) {
        // Proxy classes have no class info to check against, so their methods are treated as
        // accessible without lookup.
        if (invocations.isProxyClass(method.className)) return true;
        try {
            // A ReflectionException from the lookup makes the method count as inaccessible.
            return ReflectionUtils.matchesMethodNamed(classInfoIndex, classLoader, method, packageName);
        } catch (ReflectionException e) {
            return false;
        }
    }

    private boolean isLoadable(final Invocation2 invocation) {

        final String name = invocation.method.className;
        final Class<?> clazz;
        try {
            // Any exception while loading makes this return false, which lets the call through the
            // negated filter in collectCandidates.
            clazz = invocations.loadClass(name);
        } catch (Exception e) {
            return false;
        }

        // With a loaded class, the result is the type checker's verdict on its erased class type.
        return typeChecker.test(TypeTerms.eraseClassType(clazz), false);
    }

    /**
     * Determine whether an {@link Invocation2} of {@code Method.invoke} targets a method that the declaring
     * class actually declares.
     * @param invocation The invocation under test.
     * @return {@code true} when invocable, otherwise {@code false}.
     */
    private boolean isInvokable(final Invocation2 invocation) {

        // Every call other than Method.invoke on a recorded Method construction passes unchecked.
        if (!invocation.method.className.equals("java.lang.reflect.Method")) return true;

        if (!invocation.method.methodName.equals("invoke")) return true;

        if (!(invocation.target instanceof ConstructorInvocation)) return true;

        final ConstructorInvocation methodCreation = (ConstructorInvocation) invocation.target;

        assert methodCreation.method.className.equals("java.lang.reflect.Method")
            : String.format("Expected Method but got %s", methodCreation.method.className);

        // Method's constructor takes 11 arguments; only the first three, the declaring class, the
        // name and the parameter types, are read here.
        assert methodCreation.arguments.length == 11
            : String.format("Expected 11 method arguments but got %d", methodCreation.arguments.length);

        final Class<?> clazz = (Class<?>) invocations.valueOf(methodCreation.arguments[0]);
        final String method = (String) invocations.valueOf(methodCreation.arguments[1]);
        final Object[] params = (Object[]) invocations.valueOf(methodCreation.arguments[2]);
        final Class<?>[] args = new Class<?>[params.length];
        // The recorded parameter-type values are copied into a Class array, as getDeclaredMethod
        // requires.
        System.arraycopy(params, 0, args, 0, params.length);

        try {
            // getDeclaredMethod finds only methods declared directly on clazz, so a method that is
            // only inherited makes this return false.
            clazz.getDeclaredMethod(method, args);
        } catch (NoSuchMethodException e) {
            return false;
        }

        return true;
    }
}
