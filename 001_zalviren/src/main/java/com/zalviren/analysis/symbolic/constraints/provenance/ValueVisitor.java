package com.zalviren.analysis.symbolic.constraints.provenance;

import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.LabelNode;
import com.zalviren.symbolic.opcodes.ArithmeticOp;
import com.zalviren.symbolic.opcodes.UnaryOp;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Each Provenance calls exactly one of these from accept and passes its own parts and the depth
 * it was given, so T is whatever the visitor builds from them.
 */
public interface ValueVisitor<T> {
  T visitArguments(List<Provenance> values, int depth);

  T visitInstanceOfValue(Provenance value, String typeDescriptor, int depth);

  T visitInstruction(AbstractInsnNode producer, int depth);

  T visitInvokeExpression(MethodSignature method, List<Provenance> arguments, int depth);

  T visitArgumentList(MethodSignature method, List<Provenance> arguments, int depth);

  T visitInvokeDynamicValue(InvokeDynamicInsnNode site, List<Provenance> arguments, int depth);

  T visitFieldRead(@Nullable Provenance instance, FieldReference field, int depth);

  T visitLabel(LabelNode handler, int depth);

  T visitConstant(@Nullable Object value, int depth);

  T visitUnaryOp(Provenance operand, UnaryOp operator, int depth);

  T visitArithmetic(Provenance left, Provenance right, ArithmeticOp operator, int depth);

  T visitArrayLoad(Provenance array, Provenance index, int depth);

  T visitArrayLength(Provenance array, int depth);

  T visitParam(int index, int depth);

  T visitNoValue(int depth);
}
