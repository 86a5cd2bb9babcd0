package com.zalviren.assertion.generator.sanitize;

import com.zalviren.cover.commons.adt.MultiMap;
import com.zalviren.tir.expression.step.FieldStep;
import com.zalviren.tir.expression.step.Step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Dependency sorting utility for {@link Step}s.
 * Sorts the steps into roots and dependencies and merges them
 * into one sequence.
 */
public final class DependencyOrder {
    /**
     * Summary of a chain of steps: the steps in output order and a flag
     * that is cleared when the chain involves movable steps.
     */
    static final class ChainSummary {
        /**
         * Starts safe; summarize clears it when the step has movable field steps, and absorb
         * carries an unsafe child up to its parent.
         */
        boolean safe = true;
        List<Step> items = new ArrayList<>();

        private ChainSummary() {
        }

        /**
         * Keeps the items of unsafe summaries only, in the given order; the result is unsafe if
         * any input was.
         */
        static ChainSummary merge(List<ChainSummary> infos) {
            ChainSummary result = new ChainSummary();
            for (ChainSummary info : infos) {
                if (!info.safe) {
                    result.safe = false;
                    result.items.addAll(info.items);
                }
            }
            return result;
        }

        /**
         * Merges one ChainSummary into another.
         * @param right The right ChainSummary
         */
        final void absorb(ChainSummary right) {
            // Safe only if both were; items already present keep their first position, so no step
            // appears twice.
            safe &= right.safe;
            right.items.stream()
                .filter(item -> !items.contains(item))
                .forEach(items::add);
        }
    }

    /**
     * Steps to order.
     */
    private List<Step> steps;
    /**
     * Field steps keyed by their receiver.
     */
    private MultiMap<Step, Step> usedBy = new MultiMap<>();
    /**
     * Steps keyed by the children they use.
     */
    private MultiMap<Step, Step> uses = new MultiMap<>();

    private DependencyOrder(List<Step> steps) {
        this.steps = steps;
    }

    /**
     * Records that {@code parent} uses {@code child}.
     * @param child Another step used inside the parent one.
     * @param parent The parent step that uses its child in order to execute.
     */
    private void linkSteps(Step child, Step parent) {
        // Keyed by child, so containsKey(x) means some step uses x.
        uses.put(child, parent);
    }

    /**
     * Summarizes the steps to write out for a step: the summaries of its
     * children and of the children of movable field steps on it, then the
     * step itself followed by those movable steps.
     *
     * @param root Step to process.
     * @return Summary of the steps in output order.
     */
    private ChainSummary summarize(Step root) {
        ChainSummary result = new ChainSummary();

        // Uses the field; steps outside the sequence add nothing. The local list below shadows it.
        if (!steps.contains(root)) {
            // avoid step not part of steps
            return result;
        }

        // Children to summarize: the root's own non-null children plus, from the next statement,
        // children of its movable field steps other than root.
        List<Step> steps = Arrays.stream(root.children())
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // movable field steps on root
        List<Step> movable = usedBy.getOrEmpty(root).stream()
                .filter(this::isMovable)
                .collect(Collectors.toList());
        movable.stream()
                .flatMap(mutable -> Arrays.stream(mutable.children()))
                .filter(step -> step != null && !root.equals(step))
                .forEach(steps::add);
        if (!movable.isEmpty()) {
            result.safe = false;
        }

        // Dependency summary
        Map<Step, ChainSummary> subResults = new LinkedHashMap<>();
        for (Step next : steps) {
            subResults.put(next, summarize(next));
        }

        // Merge unsafe summaries in step position order
        List<ChainSummary> patches = subResults.entrySet().stream()
                .filter(e -> !e.getValue().safe)
                .sorted(Comparator.comparingInt(e -> e.getKey().getPosition().getIndex()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
        // Unsafe chains go first, sorted by the position index of the child each starts from.
        result.absorb(ChainSummary.merge(patches));

        // Then safe summaries of the root's own children, in children() order; safe chains reached
        // only through movable steps follow root below.
        Arrays.stream(root.children())  // safe summaries of the root's own children
                .map(subResults::get)
                .filter(r -> r != null && r.safe)
                .forEach(result::absorb);

        // Root comes after everything it depends on.
        result.items.add(root);

        // place movable steps right after root
        for (Step mutable : movable) {
            // Each movable step is preceded by the safe chains of its other children; absorb drops
            // steps already written.
            Arrays.stream(mutable.children())
                    .filter(kid -> kid != null && !root.equals(kid))
                    .map(subResults::get)
                    .filter(s -> s.safe)
                    .forEach(result::absorb);
            result.items.add(mutable);
        }

        return result;
    }

    /**
     * A step is deemed movable if:
     * <ul>
     *  <li>It is a FieldStep.</li>
     *  <li>Its receiver is part of the sequence to reorder.</li>
     *  <li>It is a key in neither dependency map.</li>
     * </ul>
     * <p>
     * Always return false for all other steps.
     */
    private boolean isMovable(Step maybeMovable) {
        // A movable field step is neither used by another step nor a receiver of field steps, so
        // it can be placed right after its receiver.
        return maybeMovable instanceof FieldStep
                && steps.contains(((FieldStep) maybeMovable).getReceiver())
                && !usedBy.containsKey(maybeMovable)
                && !uses.containsKey(maybeMovable);
    }

    /**
     * Checks if the step is a root.
     * @param candidate A step to test.
     * @return true if no step uses the candidate, it is not movable and
     * only movable field steps have it as receiver.
     */
    private boolean isRoot(Step candidate) {
        // A receiver whose field steps are all movable still counts as a root, since those steps
        // are emitted with it.
        return !uses.containsKey(candidate) && !isMovable(candidate)
                && usedBy.getOrEmpty(candidate).stream().allMatch(this::isMovable);
    }

    public static List<Step> orderByDependency(List<Step> steps) {
        DependencyOrder depOrder = new DependencyOrder(steps);

        for (Step step : steps) {
            // The receiver goes into usedBy instead of uses, so being a receiver alone does not
            // stop a step from being a root.
            if (step instanceof FieldStep) {
                Step parent = ((FieldStep) step).getReceiver();
                // field steps are tracked by their receiver; their other
                // children are linked as usual
                depOrder.usedBy.put(parent, step);
                for (Step maybeChild : step.children()) {
                    if (maybeChild != null && !maybeChild.equals(parent)) {
                        depOrder.linkSteps(maybeChild, step);
                    }
                }
                continue;
            }
            for (Step child : step.children()) {
                depOrder.linkSteps(child, step);
            }
        }

        // Roots are taken in input order, and the output follows that order.
        List<Step> roots = depOrder.steps.stream()
                .filter(depOrder::isRoot)
                .collect(Collectors.toList());
        ChainSummary result = new ChainSummary();
        for (Step root : roots) {
            result.absorb(depOrder.summarize(root));
        }
        // Steps already emitted under an earlier root are not repeated.
        return result.items;
    }
}
