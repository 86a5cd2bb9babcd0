/*
 * Defines how instruction handlers turn an ASM analysis frame into recorded effects. EffectHandler
 * is the frame-based entry point. Each arity-specific sub-interface implements it by popping its
 * operands off the frame and passing them, in push order, to a typed effects overload, returning
 * an empty set when the stack is too shallow. The top-level convert method is separate from that
 * pop-and-dispatch path.
 */
package com.zalviren.symbolic.effects;

import com.zalviren.analysis.symbolic.provenance.TrackedValue;
import com.zalviren.analysis.symbolic.provenance.effect.Effect;
import com.zalviren.assertion.generator.core.AssertionExpression;
import com.zalviren.assertion.generator.core.ObjectNode;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Frame;
import com.zalviren.tir.values.types.TypeRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Its single abstract method makes it usable as a lambda that converts a type reference and an
 * object node into an assertion expression.
 */
@FunctionalInterface
public interface EffectRule {

    AssertionExpression convert(TypeRef p1, ObjectNode p2);

    interface EffectHandler {

        Set<Effect> effects(AbstractInsnNode insn,
                Frame<TrackedValue> frame, Budget budget);
    }

    /**
     * Ignores both instruction and frame, so the result depends only on getEffects and the frame
     * keeps its operands.
     */
    interface NullaryEffectRule extends EffectHandler {

        Set<Effect> getEffects();

        @Override
        default Set<Effect> effects(AbstractInsnNode insn,
                Frame<TrackedValue> frame, Budget budget) {
            return getEffects();
        }
    }

    interface UnaryEffectRule extends EffectHandler {

        Set<Effect> effects(AbstractInsnNode insn, TrackedValue t,
                Budget budget);

        @Override
        default Set<Effect> effects(AbstractInsnNode insn,
                Frame<TrackedValue> frame, Budget budget) {
            // The guard keeps pop from running on an empty stack. pop mutates the frame passed in,
            // so a caller that needs the operands afterwards must pass a copy.
            if (frame.getStackSize() <= 0) {
                // Frame is incorrect.
                return Collections.emptySet();
            }
            TrackedValue t = frame.pop();
            return effects(insn, t, budget);
        }
    }

    interface BinaryEffectRule extends EffectHandler {

        Set<Effect> effects(AbstractInsnNode insn, TrackedValue t1, TrackedValue t2,
                Budget budget);

        @Override
        default Set<Effect> effects(AbstractInsnNode insn,
                Frame<TrackedValue> frame, Budget budget) {
            if (frame.getStackSize() < 2) {
                // Frame is incorrect.
                return Collections.emptySet();
            }
            // The top of the stack is the second operand: for a stack ending a, b the call
            // receives t1 = a and t2 = b.
            TrackedValue t2 = frame.pop();
            TrackedValue t1 = frame.pop();
            return effects(insn, t1, t2, budget);
        }
    }

    interface TernaryEffectRule extends EffectHandler {

        Set<Effect> effects(AbstractInsnNode insn, TrackedValue t1, TrackedValue t2,
                TrackedValue t3, Budget budget);

        @Override
        default Set<Effect> effects(AbstractInsnNode insn,
                Frame<TrackedValue> frame, Budget budget) {
            if (frame.getStackSize() < 3) {
                // Frame is incorrect.
                return Collections.emptySet();
            }
            // For a stack ending a, b, c with c on top, as with arrayref, index, value, the pops
            // give t1 = a, t2 = b, t3 = c.
            TrackedValue t3 = frame.pop();
            TrackedValue t2 = frame.pop();
            TrackedValue t1 = frame.pop();
            return effects(insn, t1, t2, t3, budget);
        }
    }

    interface ListEffectRule extends EffectHandler {

        Set<Effect> effects(AbstractInsnNode insn,
                List<? extends TrackedValue> arguments,
                Budget budget);

        int numberOfArguments(AbstractInsnNode insn);

        @Override
        default Set<Effect> effects(AbstractInsnNode insn,
                Frame<TrackedValue> frame, Budget budget) {
            // Popping yields the top first, so the later reverse restores push order: with 3
            // arguments and stack x, y, z the list becomes [x, y, z]. A count of zero passes an
            // empty list.
            List<TrackedValue> arguments = new ArrayList<>();
            int nbArguments = numberOfArguments(insn);
            if (frame.getStackSize() < nbArguments) {
                // Frame is incorrect.
                return Collections.emptySet();
            }
            for (int i = 0; i < nbArguments; ++i) {
                arguments.add(frame.pop());
            }
            Collections.reverse(arguments);
            return effects(insn, arguments, budget);
        }
    }
}
