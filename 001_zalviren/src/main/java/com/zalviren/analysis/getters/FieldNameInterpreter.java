/*
 * Abstract interpreter for ASM's Analyzer that tags a value read by GETFIELD on local 0 of an
 * instance method with that field's name, so GetterFieldFinder can read the field tag of the
 * interpreter's result after analysis. copyOperation passes values through unchanged, so a tag
 * survives local and stack moves, and merge joins paths through TypedValue.merge. Each returned
 * value goes to markEscaped from BaseInterpreter. TOP is passed to it for non-constructor calls,
 * for field writes other than this field of currentField(), and for null checks on untagged
 * values.
 */
package com.zalviren.analysis.getters;

import static com.zalviren.analysis.bytecode.values.TypedValue.fromConstant;
import static com.zalviren.analysis.bytecode.values.TypedValue.fromType;
import static com.zalviren.analysis.bytecode.values.TypedValue.fromTypeAndField;
import static com.zalviren.shaded.org.objectweb.asm.Opcodes.*;
import static com.zalviren.shaded.org.objectweb.asm.Type.getMethodType;
import static com.zalviren.shaded.org.objectweb.asm.Type.getType;

import com.zalviren.analysis.bytecode.values.BaseInterpreter;
import com.zalviren.analysis.bytecode.values.TypedValue;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LdcInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.analysis.Value;

import java.util.List;
import java.util.Optional;

public final class FieldNameInterpreter extends BaseInterpreter {

  public FieldNameInterpreter() {
    super(ASM9);
  }

  @Override
  public final Value merge(Value v1, Value v2) {
    TypedValue tv1 = (TypedValue) v1;
    TypedValue tv2 = (TypedValue) v2;
    return TypedValue.merge(tv1, tv2);
  }

  @Override
  public final void returnOperation(AbstractInsnNode insn, Value value, Value expected) {
    TypedValue tv = (TypedValue) value;
    markEscaped(tv);
  }

  @Override
  public final Value naryOperation(AbstractInsnNode insn, List values) {
    // Covers method invocations, invokedynamic and MULTIANEWARRAY; a call's result here gets only
    // its declared return type and no field tag.
    if (insn instanceof final InvokeDynamicInsnNode node) {
      markEscaped(TypedValue.TOP);
      return fromType(getMethodType(node.desc).getReturnType());
    } else if (insn instanceof final MethodInsnNode node) {
      // Constructor calls do not report TOP, so allocating an object does not by itself count;
      // every other method call does.
      if (!node.name.equals("<init>")) { // exclude constructor calls
        markEscaped(TypedValue.TOP);
      }
      return fromType(getMethodType(node.desc).getReturnType());
    } else {
      // Only MULTIANEWARRAY reaches this branch.
      return TypedValue.SOME1;
    }
  }

  @Override
  public final Value ternaryOperation(AbstractInsnNode insn, Value value1, Value value2, Value value3) {
    // Only array stores arrive here, and ASM ignores their result.
    return null;
  }

  @Override
  public final Value binaryOperation(AbstractInsnNode insn, Value value1, Value value2) {
    TypedValue tv1 = (TypedValue) value1;
    switch (insn.getOpcode()) {
      // Long and double results take two stack slots, hence SOME2; everything else falls through
      // to SOME1.
      case LALOAD, DALOAD: // array loads
      case LADD, LSUB, LMUL, LDIV, LREM, LSHL, LSHR, LUSHR, LAND, LOR, LXOR: // longs
      case DADD, DSUB, DMUL, DDIV, DREM: // doubles
        return TypedValue.SOME2;
      case PUTFIELD:
        FieldInsnNode fieldNode = (FieldInsnNode) insn;
        Optional<String> fieldNameInScope;
        // Example: with currentField() holding "a", this.a = x returns without reporting, while
        // this.b = x or other.a = x reports TOP. PUTFIELD pushes nothing, so null is returned
        // either way.
        if ((fieldNameInScope = currentField()).isPresent()
            && TypedValue.THIS.equals(tv1)) {
          if (fieldNameInScope.get().equals(fieldNode.name)) {
            // e.g. this.a = a; where a is a field.
            return null;
          }
        }
        markEscaped(TypedValue.TOP);
        return null;
      default:
        break;
    }
    return TypedValue.SOME1;
  }


  @Override
  public final Value unaryOperation(AbstractInsnNode insn, Value value) {
    TypedValue tv = (TypedValue) value;
    switch (insn.getOpcode()) {
      case LNEG, DNEG: // Arithmetic operation
      case I2L, I2D, L2D, F2L, F2D, D2L: // Cast operation
        return TypedValue.SOME2;
      case GETFIELD:
        FieldInsnNode node = (FieldInsnNode) insn;
        // Only reads through the receiver carry the name; obj.a on another object yields an
        // untagged value of the field's type.
        if (!TypedValue.THIS.equals(tv)) {
          return fromType(getType(node.desc));
        }
        return fromTypeAndField(getType(node.desc), node.name);
      case IFNULL, IFNONNULL:
        // null check on a value that may have been read from a field
        if (tv.field.isPresent()) {
          // A tagged value has its field name and the value passed to recordNullCheck; an untagged
          // one reports TOP instead.
          recordNullCheck(tv.field.get(), tv);
        } else {
          markEscaped(TypedValue.TOP);
        }
        return TypedValue.SOME1;
      default:
        return TypedValue.SOME1;
    }
  }

  @Override
  public final Value copyOperation(AbstractInsnNode insn, Value value) {
    // Returning the same object keeps the field tag across ALOAD, ASTORE, DUP and similar moves.
    return (TypedValue) value;
  }

  @Override
  public final Value newOperation(AbstractInsnNode insn) {
    switch (insn.getOpcode()) {
      case LCONST_0, LCONST_1, DCONST_0, DCONST_1:
        return TypedValue.SOME2;
      case GETSTATIC:
        FieldInsnNode field = (FieldInsnNode) insn;
        // Static field reads are typed but never tagged, so only instance fields of this can be
        // found.
        return fromType(getType(field.desc));
      case LDC:
        LdcInsnNode node = (LdcInsnNode) insn;
        return fromConstant(node.cst);
      default:
        return TypedValue.SOME1;
    }
  }

  @Override
  public final Value newParameterValue(boolean isInstanceMethod, int local, Type type) {
    // Local 0 of an instance method is the receiver, which GETFIELD and PUTFIELD compare against
    // THIS.
    if (isInstanceMethod && local == 0) {
      return TypedValue.THIS;
    }
    return fromType(type);
  }

  @Override
  public final Value newValue(Type type) {
    return fromType(type);
  }
}
