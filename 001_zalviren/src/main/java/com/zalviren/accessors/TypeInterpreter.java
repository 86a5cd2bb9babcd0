/*
 * Abstract interpreter for ASM's Analyzer that tracks just enough about each stack and local value
 * to decide whether a method body is a simple accessor. The analyzer calls one of these hooks for
 * each instruction and stores the TypedValue it returns in the frame. Most results collapse to
 * SOME1 or SOME2 by slot width, while field reads, LDC constants, parameters and call results keep
 * a type taken from their descriptor or constant. Alongside, effectCount counts field stores, and
 * any conditional branch, switch or invocation forces it to 42. isSingleEffect therefore holds
 * only after an analysis that met exactly one PUTFIELD or PUTSTATIC and none of those, so read it
 * once the analysis has run.
 */
package com.zalviren.accessors;

import static com.zalviren.shaded.org.objectweb.asm.Opcodes.*;

import com.zalviren.analysis.bytecode.values.TypedValue;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Interpreter;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.util.List;

public class TypeInterpreter extends Interpreter {
  public TypeInterpreter() {
    super(ASM9);
  }

  /** Number of effectful operations */
  private int effectCount = 0;

  /**
   * We only support simple accessors - if effectCount > 1, it's not simple
   */
  public final boolean isSingleEffect() {
    // Example: one PUTFIELD gives 1 and true; two stores give 2, and a branch gives 42 or 43, all
    // false.
    return effectCount == 1;
  }

  /**
   * Loads, stores and DUP-style copies pass the same TypedValue on, so a receiver marked THIS
   * stays THIS after ALOAD_0; a Value of another class fails the cast.
   */
  @Override
  public Value copyOperation(AbstractInsnNode insn, Value value) {
    // copying a register
    return ((TypedValue) value);
  }

  @Override
  public Value newOperation(AbstractInsnNode insn) {
    switch (insn.getOpcode()) {
      case ACONST_NULL:
      case ICONST_M1:
      case ICONST_0:
      case ICONST_1:
      case ICONST_2:
      case ICONST_3:
      case ICONST_4:
      case ICONST_5:
        // single-slot constants
        return TypedValue.SOME1;
      case LDC:
        // LDC keeps the type of its constant instead of a bare slot count.
        return TypedValue.fromConstant(((LdcInsnNode) insn).cst);
      case LCONST_0:
      case LCONST_1:
      case DCONST_0:
      case DCONST_1:
        // long/double constants
        return TypedValue.SOME2;
      case GETSTATIC:
        // GETSTATIC pushes a value typed by the field descriptor, e.g. desc J gives long.
        return fieldValueType(insn);
      default:
        return TypedValue.SOME1; // it may take up fewer slots than this, but all we care about is args
    }
  }

  private static TypedValue fieldValueType(AbstractInsnNode fieldRef) {
    // Reached only for GETSTATIC and GETFIELD, whose nodes are FieldInsnNode; with assertions off
    // a wrong node fails at the cast instead.
    assert (fieldRef instanceof FieldInsnNode) : "Cannot cast to FieldInsnNode";
    FieldInsnNode fInsn = (FieldInsnNode) fieldRef;
    return TypedValue.fromType(Type.getType(fInsn.desc));
  }

  @Override
  public Value newParameterValue(boolean isInstanceMethod, int local, Type type) {
    // Slot 0 of an instance method is the receiver and is marked THIS instead of being typed.
    if (isInstanceMethod && local == 0) {
      return TypedValue.THIS;
    } else {
      return TypedValue.fromType(type);
    }
  }

  @Override
  public Value newValue(Type type) {
    // throwaway
    return TypedValue.fromType(type);
  }

  @Override
  public Value unaryOperation(AbstractInsnNode insn, Value value) {
    switch (insn.getOpcode()) {
      // These results are a long or double and take two slots.
      case LNEG:
      case DNEG:
      case I2L:
      case I2D:
      case L2D:
      case F2L:
      case F2D:
      case D2L:
        // single long/double result
        return TypedValue.SOME2;
      case IFEQ:
      case IFNE:
      case IFLT:
      case IFGE:
      case IFGT:
      case IFLE:
      case TABLESWITCH:
      case LOOKUPSWITCH:
      case IFNULL:
      case IFNONNULL:
        // branching rules out a simple accessor
        effectCount = 42;
        return TypedValue.SOME1;
      // PUTSTATIC pops its value and pushes nothing, hence null, and counts as one effect.
      case PUTSTATIC:
        effectCount++;
        return null;
      case GETFIELD:
        return fieldValueType(insn);
      default:
        return TypedValue.SOME1; // it may take up fewer slots than this, but all we care about is args
    }
  }

  @Override
  public Value binaryOperation(AbstractInsnNode insn, Value value1, Value value2) {
    switch (insn.getOpcode()) {
      case IF_ICMPEQ:
      case IF_ICMPNE:
      case IF_ICMPLT:
      case IF_ICMPGE:
      case IF_ICMPGT:
      case IF_ICMPLE:
      case IF_ACMPEQ:
      case IF_ACMPNE:
        // Two-operand compares rule out a simple accessor just like the one-operand branches.
        effectCount = 42;
        return TypedValue.SOME1;
      // Two-slot results: long and double arithmetic, long shifts and bitwise ops, and long or
      // double array loads.
      case LADD:
      case LSUB:
      case LMUL:
      case LDIV:
      case LREM:
      case LSHL:
      case LSHR:
      case LUSHR:
      case DADD:
      case DSUB:
      case DMUL:
      case DDIV:
      case DREM:
      case LALOAD:
      case DALOAD:
      case LAND:
      case LOR:
      case LXOR:
        // single long/double result
        return TypedValue.SOME2;
      // PUTFIELD pops the object and the value, pushes nothing, and counts as one effect.
      case PUTFIELD:
        effectCount++;
        return null;
      default:
        return TypedValue.SOME1; // it may take up fewer slots than this, but all we care about is args
    }
  }

  /**
   * Array stores are the ternary instructions; they push nothing and do not change effectCount.
   */
  @Override
  public Value ternaryOperation(AbstractInsnNode insn, Value value1, Value value2, Value value3) {
    return null;
  }

  @Override
  public Value naryOperation(AbstractInsnNode insn, List values) {
    // assume side-effectful
    effectCount = 42;
    // The result is still typed from the descriptor's return type so the frame stays consistent,
    // e.g. desc (I)J gives long; MULTIANEWARRAY takes the last branch.
    if (insn instanceof InvokeDynamicInsnNode) {
      InvokeDynamicInsnNode indyn = (InvokeDynamicInsnNode) insn;
      Type mType = Type.getMethodType(indyn.desc);
      Type rType = mType.getReturnType();
      return TypedValue.fromType(rType);
    } else if (insn instanceof MethodInsnNode) {
      MethodInsnNode invoke = (MethodInsnNode) insn;
      Type mType = Type.getMethodType(invoke.desc);
      Type rType = mType.getReturnType();
      return TypedValue.fromType(rType);
    } else {
      return TypedValue.SOME1;
    }
  }

  @Override
  public void returnOperation(AbstractInsnNode insn, Value value, Value expected) {
    // no impact on the outer state
  }

  /**
   * Where control flow joins, values from both frames are combined by TypedValue.merge.
   */
  @Override
  public Value merge(Value v, Value w) {
    TypedValue t1 = (TypedValue) v;
    TypedValue t2 = (TypedValue) w;
    return TypedValue.merge(t1, t2);
  }
}
