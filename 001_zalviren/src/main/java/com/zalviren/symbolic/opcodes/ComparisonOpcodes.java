package com.zalviren.symbolic.opcodes;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IFEQ;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IFGE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IFGT;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IFLE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IFLT;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IFNE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IFNONNULL;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IFNULL;

import com.zalviren.analysis.symbolic.constraints.provenance.ConstantExpression;
import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.assertion.generator.core.MethodInvoker;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.symbolic.constraints.ComparisonConstraint;
import com.zalviren.symbolic.constraints.Effect;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Handles every conditional jump that compares a single operand against zero or null. The
 * abstract interpreter avoids interpreting the actual result, but symbolically represents the
 * comparison as a constraint on the operand.
 */
public enum ComparisonOpcodes implements EffectfulOpcode, MethodInvoker.Result {
  EQ(IFEQ, IFNULL),
  NE(IFNE, IFNONNULL),
  LT(IFLT),
  LE(IFLE),
  GT(IFGT),
  GE(IFGE);

  public final int[] opcodes;

  ComparisonOpcodes(int ... opcodes) {
    this.opcodes = opcodes;
  }

  /**
   * Constraint expression builder for a comparison against zero or null.
   *
   * @param operand the operand being compared
   * @param budget the budget to consume
   * @return a set of {@code Effect} holding one comparison constraint per provenance of the
   *         operand
   */
  @Override
  public final Set<Effect> effects(AbstractInsnNode op, ProvenanceValue operand, Budget budget) {
    // This is an Integer rather than an int so that it can hold null for the reference checks.
    Integer rhs;
    switch (op.getOpcode()) {
      // A null check compares against null
      case IFNULL:
      // IFNULL shares EQ and IFNONNULL shares NE. The constant compared against is what tells a
      // null check from a zero check.
      case IFNONNULL:
        rhs = null;
        break;
      default:
        // All IF* jumps compare an int against zero.
        rhs = 0;
        break;
    }

    Set<Effect> effects = new LinkedHashSet<Effect>();
    ConstantExpression expression = new ConstantExpression(rhs);
    // Each provenance of the operand gets its own constraint, so an operand with no provenances
    // yields an empty set.
    operand.provenances
        .forEach(provenance -> effects.add(new ComparisonConstraint(provenance, expression, this)));

    return effects;
  }

  @Override
  public final ProvenanceValue provenances(AbstractInsnNode op, ProvenanceValue operand,
      Budget budget) {
    // Conditional jumps push nothing. This always returns null.
    return null;
  }

  @Override
  public final int[] getOpcodes() {
    return opcodes;
  }
}
