package com.zalviren.assertion.generator.sanitize;

import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.step.Step;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.slf4j.Logger;

/**
 * Class representing a sequence of steps that can be moved around.
 * The total displacement is kept in its cost field.
 */
public class StepSequence {
    @SuppressWarnings("unused")
    private static final Logger logger = LogSupport.getLogger(StepSequence.class);
    public final List<Step> steps;
    /**
     * Sum of each step's offset to its first match; only a strictly lower cost replaces a
     * sequence.
     */
    public final Integer cost;

    public StepSequence(final List<Step> steps) {
        this.steps = steps;
        cost = totalDisplacement(steps);
    }

    /**
     * Applies a complete optimisation scan of the sequence.
     * For each step whose matching step lies elsewhere, tries to move it
     * next to that step and keeps the move only when it lowers the cost.
     */
    public final StepSequence optimize(Predicate<Step> filter) {
        // Moves never change the size, so steps.size() also bounds current.steps.
        StepSequence current = this;
        int i = 0;
        while (i < steps.size()) {
            int found = indexOfMatching(current.steps.get(i), current.steps.subList(i + 1, current.steps.size()));
            int dest = found == -1 ? -1 : i + 1 + found;
            // -1 means no match; dest == i+1 means the step is already adjacent.
            if (dest != -1 && dest != i+1) {
                StepSequence moved = moveItemTo(filter, i, dest, current);
                if (moved.cost >= current.cost) {
                    i++;
                    continue;
                }
                // retry the same position after an improving move
                current = moved;
                continue;
            }
            i++;
        }
        return current;
    }

    /**
     * Moves the step at {@code from} to just before {@code target}, unless a
     * step in between clashes with it under the filter.
     */
    private StepSequence moveItemTo(final Predicate<Step> filter,
                                    final Integer from,
                                    final Integer target,
                                    StepSequence sequence) {
        assert from < target : "Target should come after the step to move";
        assert target < sequence.steps.size() : "Target should be within given test case steps";

        // Already directly before target; nothing to move.
        if (from == target - 1) {
            return sequence;
        }
        Step item = sequence.steps.get(from);
        // A clash holds when one of the pair matches the filter and the other is pure or matches
        // too, checked in both directions.
        boolean clash = sequence.steps.subList(from + 1, target).stream().anyMatch(
                other -> {
                    // a clash occurs if either step matches the filter and
                    // the other is pure or matches the filter as well
                    BiFunction<Step, Step, Boolean> clashes = (one, two) -> {
                        return filter.test(one)
                                && (!two.hasSideEffects() || filter.test(two));
                    };
                    return clashes.apply(item, other)
                            || clashes.apply(other, item);
                });
        if (clash) {
            return sequence;
        }

        // Example: [a,b,c,d,e] with from 1 and target 4 gives [a,c,d,b,e]; b lands just before the
        // step at target.
        ArrayList<Step> reordered = new ArrayList<>(sequence.steps.size());
        reordered.addAll(sequence.steps.subList(0, from));
        reordered.addAll(sequence.steps.subList(from + 1, target));
        reordered.add(item);
        reordered.addAll(sequence.steps.subList(target, sequence.steps.size()));

        return new StepSequence(reordered);
    }

    /**
     * Optimizes the sequence with a filter matching calls to methods that
     * the callable filter rejects and, for other steps, steps with side effects.
     * @param callableFilter accepts the methods that can be called.
     * @return the optimized sequence
     */
    public final StepSequence removeRejected(Predicate<MethodSignature> callableFilter) {
        // Matches instance calls the callable filter rejects and any other step with side effects.
        return optimize(step -> {
            if (step instanceof InstanceMethodExpression) {
                InstanceMethodExpression exp = (InstanceMethodExpression) step;
                return !callableFilter.test(
                    MethodSignature.of(
                        exp.getEnvironment().getDefiningType().getFullName(),
                        exp.getEnvironment().getMethodName(),
                        exp.getMethod().getAsmDescriptor()));
            } else {
                return step.hasSideEffects();
            }
        });
    }

    /**
     * Returns the position of the first element in the given iterable which
     * is matched by the given Step.
     * @param needle A step candidate that could be present in the list.
     * @param haystack  A list of steps that could contain `needle`.
     * @return The index of the first occurrence of `needle` in `haystack`,
     * or -1
     */
    private static int indexOfMatching(final Step needle,
                                       final Iterable<Step> haystack) {
        int i = 0;
        for (Step currStep : haystack) {
            // First match wins; later matches are never returned.
            if (new EqualityChecker().match(currStep, needle)) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Calculate the total displacement of steps within their sequence,
     * summing for each step the offset of its first matching step from
     * its own position.
     * @param steps The steps within the test case.
     * @return The total displacement.
     */
    private static int totalDisplacement(final List<Step> steps) {
        int res = 0;
        final ListIterator<Step> iter = steps.listIterator();

        while (iter.hasNext()) {
            int index = iter.nextIndex();
            Step item = iter.next();
            int other = indexOfMatching(item, steps);
            if (other != -1) {
                // Example: a step at index 3 whose first match is at 1 adds -2, so costs can be
                // negative.
                res += other - index;
            }
        }
        return res;
    }
}
