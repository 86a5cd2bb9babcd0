/*
 * Rebuilds call nesting from a stream of records by keeping one stack of open invocation records
 * per methodId, which the messages print as a thread number. enterInvocation is called once per
 * record in recording order. It pops and closes every open record that is not the named caller,
 * links the new record to its caller, and pushes it unless it is a field assignment.
 * drainInvocations closes and collects whatever is still open at the end.
 */
package com.zalviren.cover.ris.invocation;

import com.zalviren.cover.commons.text.LazyFormat;
import com.zalviren.cover.logging.LogConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

final class InvocationTracker {
    private static final Logger LOGGER = LogConfig.getLoggerFor(InvocationTracker.class);

    /**
     * For each thread, a stack of the outstanding invocations
     */
    private final Map<Integer, List<InvocationRecord>> invocationStacks = new LinkedHashMap<>();

    /**
     * Budget for the "not in the stack" warning. It is decremented before the test, so at most 24
     * warnings are logged.
     */
    private int remainingWarnings = 25;

    public InvocationTracker() {
    }

    /**
     * Returns the popped records innermost first. Example: with stack A(time 10, start 1), B(time
     * 20, start 2), a record with time 30, start 5 and callerTime 10 pops B with end 4, finds A,
     * gets depth 1 and is pushed, and [B] is returned.
     */
    public final List<InvocationRecord> enterInvocation(Record invocation, long callerTime) {
        List<InvocationRecord> stack = invocationStacks.computeIfAbsent(invocation.methodId, ArrayList::new);
        // A caller may not carry a later clock than its callee.
        if (callerTime > invocation.time) {
            throw new IllegalStateException(String.format("Wrong caller information: the caller of invocation t%d/%09d is t%d/%09d, i.e., an invocation with a higher clock",
                    invocation.methodId, invocation.time, invocation.methodId, callerTime));
        }
        // Only the first record of a key may have start 0, and only while that stack is empty.
        if (!stack.isEmpty() && invocation.start == 0) {
            throw new IllegalStateException(String.format("Uninitialized invocation: invocation t%d/%09d seems to be the first one recorded for thread %d (trace index 0)," +
                    " but the stack of thread %d is not empty", invocation.methodId, invocation.time, invocation.methodId, invocation.methodId));
        }

        List<InvocationRecord> pendingInvocations = new ArrayList<>();
        for (;;) {
            // An emptied stack means the caller was not found, so the record becomes top-level
            // with depth -1. No warning is given when callerTime equals the record's own time.
            if (stack.isEmpty()) {
                // The caller is not in the stack: warn (a limited number of times)
                // and make this a top-level invocation.
                if (invocation.time != callerTime) {
                    remainingWarnings -= 1;
                    if (remainingWarnings > 0) {
                        LOGGER.warn("{}", LazyFormat.format(
                                "Warning: method invocation t%d/%09d was made from t%d/%09d, but the later invocation is not in" +
                                        " the stack. Making t%d/%09d a top-level invocation, this  might be problematic.",
                                invocation.methodId, invocation.time, invocation.methodId, callerTime,
                                invocation.methodId, invocation.time));
                    }
                }
                invocation.depth = -1;
                break;
            }

            InvocationRecord caller = peek(stack);
            // depth stores the caller's start index.
            if (caller.time == callerTime) {
                // We found caller's entry in the stack
                invocation.depth = caller.start;
                break;
            }

            assert invocation.start > 0 : String.format("Expected invocation.index >= 1 but got %d", invocation.start);
            // The popped record ends just before the new record starts. The assertion below
            // therefore needs its start to be smaller.
            caller.end = invocation.start - 1;
            pendingInvocations.add(caller);

            assert !stack.isEmpty() : "Expected non-empty stack";
            assert peek(stack).end >= peek(stack).start : String.format("Expected peek(stack).indexLastCallee >= peek(stack).index but peek(stack).indexLastCallee = %d and peek(stack).index = %d", peek(stack).end, peek(stack).start);
            // Remove last element
            int lastIndex = stack.size() - 1;
            stack.remove(lastIndex);

            // This caller is pending --- it's been interrupted by a callee, but it hasn't
            // returned yet, so keep going up the stack
        }

        // Field assignments cover a single index and are never pushed, so they can never be found
        // as a caller.
        if (invocation instanceof FieldAssignment) {
            // No need to push, we've already fully filled the record
            invocation.end = invocation.start;

        } else {
            assert invocation instanceof InvocationRecord : String.format("Expected invocation of type AbstractInvocation but got %s", invocation.getClass().getName());
            InvocationRecord dynamic = (InvocationRecord) invocation;

            // Push onto the stack
            stack.add(dynamic);
            // A lone entry is top-level; otherwise its depth equals the start of the record
            // beneath it.
            assert stack.size() == 1 && dynamic.depth == -1 || stack.size() >= 2 && dynamic.depth == stack.get(stack.size() - 2).start : String.format("Unexpected values: stack.size = %d and invocation.indexCaller = %d", stack.size(), dynamic.depth);
        }

        return pendingInvocations;
    }

    /**
     * Each open record gets end set to the start of its stack's top record. Records are collected
     * bottom to top, stack by stack in key insertion order. The stacks are not cleared, so a
     * second call returns the same records again.
     */
    public final List<InvocationRecord> drainInvocations() {
        List<InvocationRecord> pendingInvocations = new ArrayList<>();
        for (Map.Entry<Integer, List<InvocationRecord>> entry : invocationStacks.entrySet()) {
            List<InvocationRecord> stack = entry.getValue();
            if (stack.isEmpty()) {
                continue;
            }

            // Grab the last processed record from the stack
            InvocationRecord lastInvocation = peek(stack);
            // Propagate its start index to all the pending invocations up the
            // stack, this is an over-approximation.
            for (InvocationRecord invocation : stack) {
                invocation.end = lastInvocation.start;
            }
            pendingInvocations.addAll(stack);
        }
        return pendingInvocations;
    }

    private static InvocationRecord peek(List<InvocationRecord> stack) {
        assert !stack.isEmpty() : "Expected non-empty stack";
        return stack.get(stack.size() - 1);
    }
}
