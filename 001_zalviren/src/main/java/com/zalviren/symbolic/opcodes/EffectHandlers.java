package com.zalviren.symbolic.opcodes;

import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Frame;
import com.zalviren.symbolic.constraints.Effect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * How an opcode yields {@link Effect}s from the operands it pops off a frame: by the number of
 * operands it takes.
 */
public interface EffectHandlers {
  /** An effect handling operation that is not necessarily contextualized to an opcode's operands. */
  interface RawEffect {
    /**
     * Generate effects for an opcode.
     * @param op the opcode
     * @param frame the current frame
     * @param budget the budget to consume
     */
    Set<Effect> effects(AbstractInsnNode op, Frame<ProvenanceValue> frame, Budget budget);
  }

  /**
   * An operation whose effects do not depend on its operands.
   */
  interface ConstantEffect extends RawEffect {
    Set<Effect> getEffects();

    @Override
    default Set<Effect> effects(AbstractInsnNode op, Frame<ProvenanceValue> frame, Budget budget) {
      // Nothing is popped, so the frame is left untouched.
      return getEffects();
    }
  }

  /**
   * An operation that is unary, in that using it generates effects based on its one operand.
   * If the stack is empty, no effects are generated.
   */
  interface UnaryEffect extends RawEffect {
    Set<Effect> effects(AbstractInsnNode op, ProvenanceValue value, Budget budget);

    @Override
    default Set<Effect> effects(AbstractInsnNode op, Frame<ProvenanceValue> frame, Budget budget) {
      // An empty stack yields no effects and no pop. Otherwise exactly one value is popped from
      // the frame passed in, so the caller sees it shortened.
      if (frame.getStackSize() <= 0) {
        return Collections.emptySet();
      }
      return effects(op, frame.pop(), budget);
    }
  }

  /**
   * An operation that is binary, in that using it generates effects based on its two operands.
   * <p>
   *   It is notable that binary operation effects are reported in (lhs, rhs) order. For any
   *   behaviour depending on the stack order, one should either be careful, or pre-normalize
   *   rhs and lhs before deploying an effect handler that cares about order.
   * </p>
   */
  interface BinaryEffect extends RawEffect {
    /**
     * lhs is the deeper operand and rhs the one that was on top of the stack.
     */
    Set<Effect> effects(AbstractInsnNode op, ProvenanceValue lhs, ProvenanceValue rhs, Budget budget);

    @Override
    default Set<Effect> effects(AbstractInsnNode op, Frame<ProvenanceValue> frame, Budget b) {
      // With fewer than two values, nothing is popped and no effects are produced.
      if (frame.getStackSize() < 2) {
        return Collections.emptySet();
      }
      // The top of the stack is the right-hand operand, so it comes off first.
      ProvenanceValue rhs = frame.pop();
      ProvenanceValue lhs = frame.pop();
      return effects(op, lhs, rhs, b);
    }
  }

  /**
   * An operation that is ternary, in that using it generates effects based on its three operands,
   * such as an array store.
   * <p>
   *   The order of operands taken for an array store is lhs, index, rhs.
   * </p>
   */
  interface TernaryEffect extends RawEffect {
    Set<Effect> effects(
        AbstractInsnNode op,
        ProvenanceValue lhs,
        ProvenanceValue index,
        ProvenanceValue rhs,
        Budget budget);

    @Override
    default Set<Effect> effects(AbstractInsnNode op, Frame<ProvenanceValue> frame, Budget b) {
      // With fewer than three values, the frame is left as it was.
      if (frame.getStackSize() < 3) {
        return Collections.emptySet();
      }
      // For an array store the stack holds array, index, value with the value on top. So they are
      // popped in reverse: value, then index, then array.
      ProvenanceValue rhs = frame.pop();
      ProvenanceValue index = frame.pop();
      ProvenanceValue lhs = frame.pop();
      return effects(op, lhs, index, rhs, b);
    }
  }

  /**
   * An operation that has a variable number of operands, which as a result produces effects based
   * on any number of operands it pops. The operands are passed in their original stack order.
   */
  interface VariadicEffect extends RawEffect {
    Set<Effect> effects(
        AbstractInsnNode op, List<? extends ProvenanceValue> args, Budget budget);

    /**
     * Zero is allowed and leads to an empty argument list.
     */
    int numberOfArguments(AbstractInsnNode op);

    @Override
    default Set<Effect> effects(AbstractInsnNode op, Frame<ProvenanceValue> frame, Budget b) {
      List<ProvenanceValue> arguments = new ArrayList<>();

      int numberOfArguments = numberOfArguments(op);
      // If there are too few values, nothing is popped. This check must come before the loop so
      // the frame is not left half-popped.
      if (frame.getStackSize() < numberOfArguments) {
        return Collections.emptySet();
      }

      for (int i = 0; i < numberOfArguments; ++i) {
        // Popping yields the topmost operand first.
        arguments.add(frame.pop());
      }

      // The reverse restores stack order. Stack [a, b, c] with 3 arguments pops c, b, a and
      // becomes [a, b, c].
      Collections.reverse(arguments);

      return effects(op, arguments, b);
    }
  }

  /**
   * A call-like operation taking a variable number of operands, which yields both effects and a
   * result provenance from them.
   */
  interface EffectHandler extends VariadicEffect {
    ProvenanceValue provenances(
        AbstractInsnNode op, List<? extends ProvenanceValue> args, Budget budget);
  }
}
