package com.zalviren.assertion.generator.core;

import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Represents a task to generate assertions for a target object.
 */
public class GenerationTask {
    /**
     * Every task with no accesses shares this one empty set; withAccesses maps any empty input to
     * it.
     */
    private static final Set<Access> emptyAccesses =
            Collections.emptySet();

    /**
     * Object to generate assertions for.
     */
    @Nullable
    private final Object object;
    /**
     * Type of the {@link #object} to generate assertions for.
     */
    private final TypeDescriptor2 type;
    /**
     * Variable representing the {@link #object}.
     */
    private final Step variable;
    /**
     * Data members to follow.
     */
    private final Set<Access> accesses;
    /**
     * Recursion depth of the task.
     */
    private final int depth;
    /**
     * Number of observer calls.
     */
    private final int observerCalls;
    /**
     * True: Already is within an observer block.
     */
    private final boolean inObserver;

    /**
     * Create a generation task.
     */
    private GenerationTask(@Nullable Object object, TypeDescriptor2 type, Step variable, Set<Access> accesses, int depth, int observerCalls, boolean inObserver) {
        // Depth starts at 1 for the root task and only grows; these checks run only when
        // assertions are enabled.
        assert depth > 0 : String.format("Expected depth > 0 but was %d", depth);
        assert observerCalls >= 0: String.format("Expected numObserverCalls >= 0 but was %d", observerCalls);
        this.object = object;
        this.type = type;
        this.variable = variable;
        this.accesses = accesses;
        this.depth = depth;
        this.observerCalls = observerCalls;
        this.inObserver = inObserver;
    }

    /**
     * Create the first task for the given instance. The {@link #object} can be
     * null.
     */
    public static GenerationTask create(@Nullable Object object, Step variable) {
        // The root task has depth 1, no accesses, 0 observer calls and is not in an observer; its
        // type is taken from the variable.
        return new GenerationTask(object, variable.getType(), variable, emptyAccesses, 1, 0, false);
    }

    /**
     * List the fields in a human-friendly string format.
     */
    @Override
    public String toString() {
        // The object and the inObserver flag are left out of this text.
        return String.format("GenAssertions$Task(%s, %s, %s, %d, %d)", this.type, this.variable, this.accesses, this.depth, this.observerCalls);
    }

    @SuppressWarnings("checkstyle:MethodName")
    @Nullable
    public final Object getObject() {
        return this.object;
    }

    @SuppressWarnings("checkstyle:MethodName")
    public final TypeDescriptor2 getType() {
        return this.type;
    }

    @SuppressWarnings("checkstyle:MethodName")
    public final Step getVariable() {
        return this.variable;
    }

    @SuppressWarnings("checkstyle:MethodName")
    public final Set<Access> getAccesses() {
        return this.accesses;
    }

    public final int getDepth() {
        return this.depth;
    }

    public final int getObserverCalls() {
        return this.observerCalls;
    }

    public final boolean isInObserver() {
        return this.inObserver;
    }

    /**
     * Return a copy of the generation task.
     */
    public final GenerationTask copy() {
        // Accesses are always the shared empty set or an unmodifiable copy, so copies can share
        // the set.
        return new GenerationTask(this.object, this.type, this.variable, this.accesses, this.depth, this.observerCalls, this.inObserver);
    }

    /**
     * Return a copy of this task with a different target.
     */
    public final GenerationTask withTarget(@Nullable Object object, TypeDescriptor2 type, Step variable) {
        // The new target keeps the parent's accesses, depth and observer state.
        return new GenerationTask(object, type, variable, this.accesses, this.depth, this.observerCalls, this.inObserver);
    }

    /**
     * Return a copy of this task with no access.
     */
    public final GenerationTask clearAccesses() {
        return this.withAccesses(emptyAccesses);
    }

    /**
     * Return a copy of this task with an added access.
     */
    public final GenerationTask addAccess(Access access) {
        // Insertion order is kept, so the access path stays in order; adding an access already
        // present leaves the set unchanged.
        Set<Access> accesses = new LinkedHashSet<>(this.accesses);
        accesses.add(access);
        return this.withAccesses(accesses);
    }

    /**
     * Return a copy of this task with the given accesses.
     */
    public final GenerationTask withAccesses(Set<Access> accesses) {
        if (accesses.isEmpty()) {
            accesses = emptyAccesses;
        } else {
            // The set is copied so later changes by the caller do not reach the task.
            accesses = Collections.unmodifiableSet(new LinkedHashSet<Access>(accesses));
        }
        return new GenerationTask(this.object, this.type, this.variable, accesses, this.depth, this.observerCalls, this.inObserver);
    }

    /**
     * Return a copy of this task with depth incremented by one.
     */
    public final GenerationTask incrementDepth() {
        return new GenerationTask(this.object, this.type, this.variable, this.accesses, this.depth + 1, this.observerCalls, this.inObserver);
    }

    /**
     * Return a copy of this task with depth and number of observed calls incremented by one.
     */
    public final GenerationTask incrementDepthAndObserverCalls() {
        // For example, depth 2 with 0 observer calls becomes depth 3 with 1 observer call.
        return new GenerationTask(this.object, this.type, this.variable, this.accesses, this.depth + 1, this.observerCalls + 1, this.inObserver);
    }

    /**
     * Return a copy of this task with depth incremented by one, marked as being within an observer.
     */
    public final GenerationTask enterObserver() {
        // The observer call count is not raised here, and no method clears inObserver, so every
        // task derived from this one stays inside the observer.
        return new GenerationTask(this.object, this.type, this.variable, this.accesses, this.depth + 1, this.observerCalls, true);
    }

    /**
     * Only depth is compared; ties are left to the caller.
     */
    public static int compareDepth(GenerationTask x, GenerationTask y) {
        return Integer.compare(x.depth, y.depth);
    }
}
