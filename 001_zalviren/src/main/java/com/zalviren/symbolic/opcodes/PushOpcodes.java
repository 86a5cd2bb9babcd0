/*
 * Models bytecodes that push a value without popping an operand: each constant builds a
 * ProvenanceValue from the instruction alone, and effects always returns an empty set because a
 * push records no constraint. The boolean first argument of ProvenanceValue marks a two-slot
 * value, as the LDC case shows by setting it only for Long and Double. Most constants in the CONST
 * families are derived from the opcode number itself, by subtracting the family's zero opcode.
 * OpcodeRegistry maps each listed opcode to its constant through getOpcodes.
 */
package com.zalviren.symbolic.opcodes;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ACONST_NULL;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.BIPUSH;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.DCONST_0;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.DCONST_1;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.FCONST_0;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.FCONST_1;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.FCONST_2;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.GETSTATIC;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ICONST_0;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ICONST_1;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ICONST_2;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ICONST_3;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ICONST_4;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ICONST_5;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.ICONST_M1;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.JSR;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.LCONST_0;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.LCONST_1;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.SIPUSH;

import com.zalviren.analysis.constraints.ProvenanceValue;
import com.zalviren.symbolic.constraints.Effect;
import com.zalviren.analysis.symbolic.constraints.provenance.ConstantExpression;
import com.zalviren.analysis.symbolic.constraints.provenance.FieldProvenance;
import com.zalviren.analysis.symbolic.constraints.provenance.NewArrayValue;
import com.zalviren.analysis.symbolic.constraints.provenance.NoValue;
import com.zalviren.symbolic.opcodes.ProvenanceHandler.UnaryProvenance;
import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.IntInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Frame;

import java.util.Collections;
import java.util.Set;

/**
 * Opcodes that push a value onto the stack without popping any operand.
 */
public enum PushOpcodes implements Opcode, UnaryProvenance {
  /**
   * Pushing null onto the stack generates a value with known provenance, since the NULL opcode
   * can only generate a null Object.
   */
  NULL(ACONST_NULL) {
    @Override
    public final ProvenanceValue provenances(AbstractInsnNode e) {
      // ACONST_NULL always pushes null, so the provenance is the null constant and needs no input.
      return new ProvenanceValue(false, new ConstantExpression(null));
    }
  },

  /**
   * Opcodes that model ICONST operations.
   */
  ICONST(ICONST_M1, ICONST_0, ICONST_1, ICONST_2, ICONST_3, ICONST_4, ICONST_5) {
    @Override
    public final ProvenanceValue provenances(AbstractInsnNode e) {
      // ICONST_M1 through ICONST_5 are consecutive opcode numbers, so subtracting ICONST_0
      // recovers the pushed value: ICONST_M1 gives -1 and ICONST_3 gives 3.
      return new ProvenanceValue(false, new ConstantExpression(e.getOpcode() - ICONST_0));
    }
  },

  /**
   * Opcodes that model LCONST operations.
   */
  LCONST(LCONST_0, LCONST_1) {
    @Override
    public final ProvenanceValue provenances(AbstractInsnNode e) {
      // The cast to long makes the subtraction long arithmetic, so the constant is a boxed Long;
      // true marks the two stack slots a long takes.
      return new ProvenanceValue(true, new ConstantExpression(((long) e.getOpcode() - LCONST_0)));
    }
  },

  /**
   * Opcodes that model FCONST operations.
   */
  FCONST(FCONST_0, FCONST_1, FCONST_2) {
    @Override
    public final ProvenanceValue provenances(AbstractInsnNode e) {
      // Same derivation in float, so FCONST_2 gives 2.0f; a float takes one slot.
      return new ProvenanceValue(false, new ConstantExpression(((float) e.getOpcode() - FCONST_0)));
    }
  },

  /**
   * Opcodes that model DCONST operations.
   */
  DCONST(DCONST_0, DCONST_1) {
    @Override
    public final ProvenanceValue provenances(AbstractInsnNode e) {
      // Gives 0.0 or 1.0 as a Double, marked two-slot like a long.
      return new ProvenanceValue(true, new ConstantExpression(((double) e.getOpcode() - DCONST_0)));
    }
  },

  /**
   * Opcodes that model PUSH operations.
   */
  PUSH(BIPUSH, SIPUSH) {
    @Override
    public final ProvenanceValue provenances(AbstractInsnNode e) {
      IntInsnNode intInsn = (IntInsnNode) e;
      // BIPUSH and SIPUSH carry a signed immediate in operand, so bipush -7 gives the constant -7.
      return new ProvenanceValue(false, new ConstantExpression(intInsn.operand));
    }
  },

  /**
   * Opcodes that model LDC operations.
   */
  LDC(Opcodes.LDC) {
    @Override
    public final ProvenanceValue provenances(AbstractInsnNode e) {
      LdcInsnNode ldcInstruction = (LdcInsnNode) e;
      Object constant = ldcInstruction.cst;
      // LDC may load an Integer, Float, String, Type or other constant, but only Long and Double
      // take two slots.
      boolean isDoubleSlot = constant instanceof Long || constant instanceof Double;
      return new ProvenanceValue(isDoubleSlot, new ConstantExpression(constant));
    }
  },

  /**
   * A sentinel enum value so that unsupported opcodes return sentinel abstract operands.
   */
  UNSUPPORTED(JSR) {
    @Override
    public final ProvenanceValue provenances(AbstractInsnNode e) {
      // JSR maps to the NoValue sentinel, so later steps get an operand with no usable provenance.
      return new ProvenanceValue(false, NoValue.INSTANCE);
    }
  },

  /**
   * Handles get static operations.
   */
  GET_STATIC(GETSTATIC) {
    @Override
    public final ProvenanceValue provenances(AbstractInsnNode e) {
      FieldInsnNode fieldInsn = (FieldInsnNode) e;
      // A null receiver marks the field as static, and the type comes from the field descriptor.
      return new ProvenanceValue(Type.getType(fieldInsn.desc),
          new FieldProvenance(null, new FieldReference(
              ReflectionUtils.toDotName(fieldInsn.owner), fieldInsn.name)));
    }
  },
  /**
   * Opcodes that model NEW operations.
   */
  NEW(Opcodes.NEW) {
    @Override
    public final ProvenanceValue provenances(AbstractInsnNode e) {
      // The new object is identified only by its NEW instruction node, the same way NEWARRAY
      // identifies an allocation.
      return new ProvenanceValue(false, new NewArrayValue(e));
    }
  };

  public final int[] opcodes;

  PushOpcodes(int ... opcodes) {
    this.opcodes = opcodes;
  }

  /**
   * Pushes record no constraints, so every constant shares this empty result.
   */
  @Override
  public Set<Effect> effects(AbstractInsnNode instruction, Frame<ProvenanceValue> frame,
      Budget budget) {
    return Collections.emptySet();
  }

  @Override
  public int[] getOpcodes() {
    return opcodes;
  }
}
