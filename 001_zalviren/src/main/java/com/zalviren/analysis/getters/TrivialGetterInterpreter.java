/*
 * Abstract interpreter for ASM's Analyzer that classifies values as constants, fields or other
 * values, so TrivialGetterDetector can accept a method whose result is CONST1, CONST2, FIELD1 or
 * FIELD2. Anything beyond a plain read passes TOP to markEscaped from BaseInterpreter: every
 * method call including constructors, every conditional branch and switch, and every instance or
 * static field write. Returned values also go to markEscaped, and copyOperation keeps values
 * unchanged through local and stack moves. Unlike FieldNameInterpreter it keeps no field names and
 * counts static field reads as fields.
 */
package com.zalviren.analysis.getters;

import static com.zalviren.analysis.bytecode.values.TrivialValue.CONST1;
import static com.zalviren.analysis.bytecode.values.TrivialValue.CONST2;
import static com.zalviren.analysis.bytecode.values.TrivialValue.SOME1;
import static com.zalviren.analysis.bytecode.values.TrivialValue.SOME2;
import static com.zalviren.analysis.bytecode.values.TrivialValue.THIS;
import static com.zalviren.analysis.bytecode.values.TrivialValue.TOP;
import static com.zalviren.analysis.bytecode.values.TrivialValue.constFromObject;
import static com.zalviren.analysis.bytecode.values.TrivialValue.fieldFromType;
import static com.zalviren.analysis.bytecode.values.TrivialValue.someFromType;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.*;
import static com.zalviren.shaded.org.objectweb.asm.Type.getMethodType;
import static com.zalviren.shaded.org.objectweb.asm.Type.getType;

import com.zalviren.analysis.bytecode.values.BaseInterpreter;
import com.zalviren.analysis.bytecode.values.TrivialValue;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.util.List;

public final class TrivialGetterInterpreter extends BaseInterpreter {

  public TrivialGetterInterpreter() {
    super(ASM9);
  }

  @Override
  public final Value merge(Value v1, Value v2) {
    TrivialValue tv1 = (TrivialValue) v1;
    TrivialValue tv2 = (TrivialValue) v2;
    return TrivialValue.merge(tv1, tv2);
  }

  @Override
  public final void returnOperation(AbstractInsnNode insn, Value value, Value expected) {
    TrivialValue tv = (TrivialValue) value;
    markEscaped(tv);
  }

  @Override
  public final Value naryOperation(AbstractInsnNode insn, List values) {
    // Every invokedynamic and every method call, constructors included, reports TOP, so a method
    // that calls or allocates is not trivial.
    if (insn instanceof final InvokeDynamicInsnNode node) {
      markEscaped(TrivialValue.TOP);
      return TrivialValue.someFromType(getMethodType(node.desc).getReturnType());
    } else if (insn instanceof final MethodInsnNode node) {
      markEscaped(TrivialValue.TOP);
      return TrivialValue.someFromType(getMethodType(node.desc).getReturnType());
    } else {
      // Only MULTIANEWARRAY reaches this branch.
      return SOME1;
    }
  }

  @Override
  public final Value ternaryOperation(AbstractInsnNode insn, Value value1, Value value2, Value value3) {
    // Only array stores arrive here, and ASM ignores their result.
    return null;
  }

  @Override
  public final Value binaryOperation(AbstractInsnNode insn, Value value1, Value value2) {
    switch (insn.getOpcode()) {
      // Long and double results take two stack slots, hence SOME2.
      case LALOAD, DALOAD: // array loads
      case LADD, LSUB, LMUL, LDIV, LREM, LSHL, LSHR, LUSHR, LAND, LOR, LXOR: // longs
      case DADD, DSUB, DMUL, DDIV, DREM: // doubles
        return SOME2;
      // Two-operand comparisons report TOP and then fall through to SOME1; ASM does not use the
      // value returned for a jump.
      case IF_ICMPEQ, IF_ICMPNE, IF_ICMPLT, IF_ICMPGE, IF_ICMPGT, IF_ICMPLE, IF_ACMPEQ, IF_ACMPNE:
        markEscaped(TOP);
        break;
      case PUTFIELD:
        // Any instance field write, even to a field of this, reports TOP; PUTFIELD pushes nothing,
        // so null is returned.
        markEscaped(TOP);
        return null;
      default:
        break;
    }
    return SOME1;
  }


  @Override
  public final Value unaryOperation(AbstractInsnNode insn, Value value) {
    TrivialValue tv = (TrivialValue) value;
    switch (insn.getOpcode()) {
      case LNEG, DNEG: // Arithmetic operation
      case I2L, I2D, L2D, F2L, F2D, D2L: // Cast operation
        return SOME2;
      // One-operand branches and both switch forms report TOP, so a method containing any
      // condition cannot pass as trivial.
      case IFEQ, IFNE, IFLT, IFGE, IFGT, IFLE, IFNULL, IFNONNULL: // Branches
      case TABLESWITCH, LOOKUPSWITCH:
        markEscaped(TOP);
        break;
      case PUTSTATIC:
        // ASM discards the value returned for PUTSTATIC; a static field write marks TOP escaped.
        markEscaped(TOP);
        return null;
      case GETFIELD:
        FieldInsnNode node = (FieldInsnNode) insn;
        // Only fields read through the receiver count; a field of any other object gives a value
        // of its type with no field class.
        if (!THIS.equals(tv)) {
          return someFromType(getType(node.desc));
        }
        return fieldFromType(getType(node.desc));
      default:
        break;
    }
    return SOME1;
  }

  @Override
  public final Value copyOperation(AbstractInsnNode insn, Value value) {
    return (TrivialValue) value;
  }

  @Override
  public final Value newOperation(AbstractInsnNode insn) {
    switch (insn.getOpcode()) {
      // Single-slot constants, null included, become CONST1; long and double constants become
      // CONST2, matching the SOME1 and SOME2 split.
      case ACONST_NULL, ICONST_M1, ICONST_0, ICONST_1, ICONST_2,
          ICONST_3, ICONST_4, ICONST_5:
      case FCONST_0, FCONST_1, FCONST_2:
        return CONST1;
      case LCONST_0, LCONST_1, DCONST_0, DCONST_1:
        return CONST2;
      case GETSTATIC:
        FieldInsnNode field = (FieldInsnNode) insn;
        // Static field reads are classed as fields, so a method returning a static field can pass
        // as trivial.
        return fieldFromType(getType(field.desc));
      case LDC:
        LdcInsnNode node = (LdcInsnNode) insn;
        // LDC constants, such as strings or class literals, are classified through
        // constFromObject.
        return constFromObject(node.cst);
      default:
        return SOME1;
    }
  }

  @Override
  public final Value newParameterValue(boolean isInstanceMethod, int local, Type type) {
    // Local 0 of an instance method is the receiver, which GETFIELD compares against THIS.
    if (isInstanceMethod && local == 0) {
      return THIS;
    }
    // Every other parameter, and every value the Analyzer creates through newValue, goes through
    // someFromType.
    return someFromType(type);
  }

  @Override
  public final Value newValue(Type type) {
    return someFromType(type);
  }
}
