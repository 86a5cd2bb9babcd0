package com.zalviren.tir.utils;

import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;

import java.lang.reflect.Executable;
import java.util.Optional;

public final class CloseCallFinder {
    /**
     * Only the no-argument, void-returning close counts. Overloads that take parameters are
     * rejected.
     */
    private static final NameAndDescriptor CLOSE_SIGNATURE =
        NameAndDescriptor.create("close", "()V");

    /**
     * Accepts a TIR step and returns it if it is a close() call on an AutoCloseable receiver,
     * otherwise an empty Optional.
     */
    public static Optional<ActStep> findCloseCall(Step potentialCloseStep) {
        // Only instance method calls can qualify. Static calls and other steps give an empty
        // result.
        if (potentialCloseStep instanceof InstanceMethodExpression) {
            InstanceMethodExpression call = (InstanceMethodExpression) potentialCloseStep;
            Executable method = call.getMethod().getExecutable();

            // only calls on AutoCloseable receivers count for this
            if (!call.getTarget().getType().toRuntimeType().isSubtypeOf(Bound.of(AutoCloseable.class))) {
                return Optional.empty();
            }

            // only close()s count for this
            if (!CLOSE_SIGNATURE.equals(NameAndDescriptor.fromExecutable(method))) {
                return Optional.empty();
            }

            return Optional.of(call);
        }
        return Optional.empty();
    }
}
