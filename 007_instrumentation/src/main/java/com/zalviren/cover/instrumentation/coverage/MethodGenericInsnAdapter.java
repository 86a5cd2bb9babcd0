package com.zalviren.cover.instrumentation.coverage;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** A {@link MethodVisitor} operating at the level of generic instructions. */
public class MethodGenericInsnAdapter extends MethodVisitor {
  /**
   * Construct an MethodGenericInsnAdapter.
   *
   * @param api the ASM Java API version used by the ASM visitor: must be one of {@link
   *     Opcodes#ASM4}, {@link Opcodes#ASM5}, {@link Opcodes#ASM6}, {@link Opcodes#ASM7}.
   * @param methodVisitor the method visitor to which this adapter delegates calls. May be null.
   */
  public MethodGenericInsnAdapter(int api, MethodVisitor methodVisitor) {
    // Only instruction visits are routed through visitGenericInsn; labels, frames, try-catch
    // blocks and maxs are not.
    super(api, methodVisitor);
  }

  /**
   * A generic supercall that regardless of the instruction type allows us to record its existence
   * based on its opcode.
   *
   * @param opcode The opcode of the instruction visited.
   */
  protected void visitGenericInsn(int opcode) {}

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    // The hook runs before the instruction is forwarded, so code a subclass emits there lands in
    // front of the instruction.
    visitGenericInsn(opcode);
    super.visitFieldInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    // visitIincInsn has no opcode parameter, so the fixed opcode is passed. The same holds for
    // LDC, INVOKEDYNAMIC, the switches and MULTIANEWARRAY.
    visitGenericInsn(Opcodes.IINC);
    super.visitIincInsn(var, increment);
  }

  @Override
  public void visitInsn(int opcode) {
    visitGenericInsn(opcode);
    super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    visitGenericInsn(opcode);
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitInvokeDynamicInsn(
      String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
    visitGenericInsn(Opcodes.INVOKEDYNAMIC);
    super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    visitGenericInsn(opcode);
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLdcInsn(Object value) {
    visitGenericInsn(Opcodes.LDC);
    super.visitLdcInsn(value);
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    visitGenericInsn(Opcodes.LOOKUPSWITCH);
    super.visitLookupSwitchInsn(dflt, keys, labels);
  }

  @Deprecated
  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    visitGenericInsn(opcode);
    super.visitMethodInsn(opcode, owner, name, desc);
  }

  @Override
  public void visitMethodInsn(
      int opcode, String owner, String name, String desc, boolean itf) {
    visitGenericInsn(opcode);
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    visitGenericInsn(Opcodes.MULTIANEWARRAY);
    super.visitMultiANewArrayInsn(desc, dims);
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    visitGenericInsn(Opcodes.TABLESWITCH);
    super.visitTableSwitchInsn(min, max, dflt, labels);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    visitGenericInsn(opcode);
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    visitGenericInsn(opcode);
    super.visitVarInsn(opcode, var);
  }
}
