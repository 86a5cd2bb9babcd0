/*
 * Models Stream.anyMatch for the provenance analysis as a call that may yield either boolean and
 * whose effects come from its arguments, and also offers static helpers over TIR steps. The
 * countOccurrences overloads run a fresh CountingVisitor over one step, a whole TIR or a block,
 * through the matching ReferenceVisitors entry point, and read its count afterwards. distance and
 * rangeSize work only from list positions.
 */
package com.zalviren.tir.utils;

import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.symbolic.constraints.Effect;
import com.zalviren.analysis.symbolic.constraints.provenance.ConstantExpression;
import com.zalviren.analysis.engine.provenance.model.method.library.LibraryMethodModel;
import com.zalviren.analysis.engine.provenance.model.method.library.LibraryMethodModels;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.tir.StepBlock;
import com.zalviren.tir.StepContainer;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.step.Step;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class AnyMatchSupport implements LibraryMethodModel {
    /**
     * Counts how often the target step is met as a child during a traversal; matching is by
     * identity, so an equal but distinct step is not counted.
     */
    static final class CountingVisitor implements ReferenceVisitors.Visitor {
        private final Step target;
        private final Step excluded;
        private int count;

        public CountingVisitor(Step target, Step excluded) {
            this.target = target;
            this.excluded = excluded;
        }

        @Override
        public final Step visit(Step parent, Step child) {
            // A child reached with the excluded step as its parent is never counted, even when it
            // is the target.
            if (parent == excluded) {
                return null;
            }
            if (child == target) {
                count++;
                // After a match the excluded step is handed back to the traversal, and null in
                // every other case; what that return value does is up to ReferenceVisitors.
                return excluded;
            }

            return null;
        }

        public final int getCount() {
            return count;
        }
    }

    public static int countOccurrences(Step node, Step target, Step excluded) {
        CountingVisitor visitor = new CountingVisitor(target, excluded);
        ReferenceVisitors.accept(node, visitor);

        return visitor.getCount();
    }

    public static int countOccurrences(Tir tir, Step target, Step excluded) {
        CountingVisitor visitor = new CountingVisitor(target, excluded);
        ReferenceVisitors.acceptAll(tir, visitor);

        return visitor.getCount();
    }

    public static int countOccurrences(StepBlock block, Step target, Step excluded) {
        CountingVisitor visitor = new CountingVisitor(target, excluded);
        ReferenceVisitors.acceptFrom(block, visitor);

        return visitor.getCount();
    }

    /** The number of steps from point to result in the block: 1 when result follows point. */
    public static int distance(StepBlock block, Step point, Step result) {
        // Both positions come from indexOf, so with point at index 2 and result at index 5 the
        // distance is 3; a step absent from the block counts as index -1.
        return block.getSteps().indexOf(result) - block.getSteps().indexOf(point);
    }

    /** The number of steps of the container from one step to another, both included. */
    public static int rangeSize(StepContainer steps, Step from, Step to) {
        // With from at index 2 and to at index 4 the size is 4 - 2 + 1 = 3.
        return steps.getSteps().indexOf(to) - steps.getSteps().indexOf(from) + 1;
    }

    @Override
    public boolean matches(MethodSignature msig) {
        // Only the class name and the method name are checked, so every anyMatch overload on
        // java.util.stream.Stream matches whatever its descriptor.
        if (msig.className.equals(Stream.class.getName())
                && msig.methodName.equals("anyMatch")) {
            return true;
        }
        return false;
    }

    @Override
    public ProvenanceValue evaluate(List<? extends ProvenanceValue> arguments) {
        // The arguments are ignored: the result always holds both constants TRUE and FALSE, so the
        // outcome is treated as either boolean.
        return new ProvenanceValue(false,
                Stream.of(new ConstantExpression(Boolean.TRUE),
                       new ConstantExpression(Boolean.FALSE))
                .collect(CollectorUtils.toSet()));
    }

    @Override
    public Set<Effect> effects(List<? extends ProvenanceValue> argumentProvenances) {
        return LibraryMethodModels.argumentEffects(argumentProvenances);
    }
}
