package com.zalviren.symbolic.opcodes;

import com.zalviren.analysis.constraints.AnalysisState;
import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.analysis.symbolic.constraints.provenance.ConstantExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.analysis.symbolic.constraints.provenance.UnaryOpValue;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.symbolic.constraints.Effect;

import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

/** The opcodes of one operand not handled elsewhere: negations and numeric conversions. */
public enum OtherOpcodes implements EffectfulOpcode, UnaryOp {
  INEG(Opcodes.INEG, false, x -> -(Integer) x),
  LNEG(Opcodes.LNEG, true, x -> -(Long) x),
  FNEG(Opcodes.FNEG, false, x -> -(Float) x),
  DNEG(Opcodes.DNEG, true, x -> -(Double) x),
  I2L(Opcodes.I2L, true, x -> (long) (Integer) x),
  I2F(Opcodes.I2F, false, x -> (float) (Integer) x),
  I2D(Opcodes.I2D, true, x -> (double) (Integer) x),
  L2I(Opcodes.L2I, false, x -> (int) (long) (Long) x),
  L2F(Opcodes.L2F, false, x -> (float) (Long) x),
  L2D(Opcodes.L2D, true, x -> (double) (Long) x),
  F2I(Opcodes.F2I, false, x -> (int) (float) (Float) x),
  F2L(Opcodes.F2L, true, x -> (long) (float) (Float) x),
  F2D(Opcodes.F2D, true, x -> (double) (Float) x),
  D2I(Opcodes.D2I, false, x -> (int) (double) (Double) x),
  D2L(Opcodes.D2L, true, x -> (long) (double) (Double) x),
  D2F(Opcodes.D2F, false, x -> (float) (double) (Double) x),
  I2B(Opcodes.I2B, false, x -> (int) (byte) (int) (Integer) x),
  I2C(Opcodes.I2C, false, x -> (int) (char) (int) (Integer) x),
  I2S(Opcodes.I2S, false, x -> (int) (short) (int) (Integer) x);

  private final int opcode;
  private final boolean doubleWord;
  private final Function<Object, Object> fold;

  OtherOpcodes(int opcode, boolean doubleWord, Function<Object, Object> fold) {
    this.opcode = opcode;
    this.doubleWord = doubleWord;
    this.fold = fold;
  }

  @Override
  public ProvenanceValue buildAbstractValue(ProvenanceValue operand) {
    Set<Provenance> results = operand.provenances.stream()
        .map(provenance -> provenance instanceof ConstantExpression
            ? new ConstantExpression(fold.apply(((ConstantExpression) provenance).value))
            : new UnaryOpValue(provenance, this))
        .collect(CollectorUtils.toLinkedHashSet());
    return results.isEmpty()
        ? ProvenanceValue.EMPTY
        : new ProvenanceValue(doubleWord, AnalysisState.limitProvenances(results));
  }

  @Override
  public ProvenanceValue provenances(AbstractInsnNode op, ProvenanceValue operand, Budget budget) {
    budget.consume();
    return buildAbstractValue(operand);
  }

  @Override
  public Set<Effect> effects(AbstractInsnNode op, ProvenanceValue value, Budget budget) {
    return Collections.emptySet();
  }

  @Override
  public int[] getOpcodes() {
    return new int[] {opcode};
  }
}
