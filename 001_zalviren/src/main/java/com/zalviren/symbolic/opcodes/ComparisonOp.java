/*
 * Maps the integer and reference conditional branches that compare two stack values to comparison
 * constraints. A branch pushes no value, so provenances always returns null, and effects records a
 * ComparisonConstraint for each pair of left and right provenances. EQ and NE each cover both an
 * int and a reference opcode, while the ordering constants cover only int opcodes.
 */
package com.zalviren.symbolic.opcodes;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IF_ACMPEQ;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IF_ACMPNE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IF_ICMPEQ;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IF_ICMPGE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IF_ICMPGT;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IF_ICMPLE;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IF_ICMPLT;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.IF_ICMPNE;

import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.symbolic.constraints.ComparisonConstraint;
import com.zalviren.symbolic.constraints.Effect;
import com.zalviren.assertion.generator.core.MethodInvoker;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;

import java.util.LinkedHashSet;
import java.util.Set;

/** All comparison operator opcodes. */
public enum ComparisonOp implements Operation, MethodInvoker.Result {
  /**
   * The int and reference forms share one constant, so the constraint does not record which kind
   * of operands were compared.
   */
  EQ(IF_ICMPEQ, IF_ACMPEQ),
  NE(IF_ICMPNE, IF_ACMPNE),
  LT(IF_ICMPLT),
  LE(IF_ICMPLE),
  GT(IF_ICMPGT),
  GE(IF_ICMPGE),
  ;

  public final int[] opcodes;

  ComparisonOp(int... opcodes) {
    this.opcodes = opcodes;
  }

  @Override
  public final Set<Effect> effects(
      AbstractInsnNode node, ProvenanceValue a, ProvenanceValue b, Budget budget) {
    Set<Effect> effects = new LinkedHashSet<>();
    // Each left provenance is paired with each right provenance: 2 left and 3 right give 6
    // constraints and 6 budget units, and duplicate constraints collapse in the LinkedHashSet.
    a.provenances.forEach(
        leftProvenance ->
            b.provenances.forEach(
                rightProvenance -> {
                  budget.consume();
                  effects.add(new ComparisonConstraint(leftProvenance, rightProvenance, this));
                }));
    return effects;
  }

  @Override
  public final ProvenanceValue provenances(
      AbstractInsnNode node, ProvenanceValue a, ProvenanceValue b, Budget budget) {
    return null;
  }

  @Override
  public final int[] getOpcodes() {
    return opcodes;
  }
}
