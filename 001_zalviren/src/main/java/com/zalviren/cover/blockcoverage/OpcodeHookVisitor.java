/*
 * Wraps the next method visitor so that every instruction visit first hands its opcode to onOpcode
 * and then forwards the instruction unchanged. Visits whose arguments carry the opcode pass it
 * straight through. Visits for instructions with a single fixed opcode supply the Opcodes constant
 * themselves: IINC, INVOKEDYNAMIC, LDC, LOOKUPSWITCH, MULTIANEWARRAY and TABLESWITCH. The hook
 * runs before delegation, so any instruction a subclass emits from onOpcode lands ahead of the
 * hooked instruction. Labels, frames, line numbers and other non-instruction visits are not
 * hooked.
 */
package com.zalviren.cover.blockcoverage;

import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

/**
 * Base class for method visitors that want to hook in to the opcode of each
 * instruction in the bytecode. Subclasses should override the onOpcode method
 * and perform some action.
 */
public class OpcodeHookVisitor extends MethodVisitor {
  /**
   * @see MethodVisitor#MethodVisitor(int, MethodVisitor)
   */
  public OpcodeHookVisitor(int api, MethodVisitor mv) {
    // api is the ASM API level given to MethodVisitor, and mv is the downstream visitor. When mv
    // is null, the base class forwards nothing.
    super(api, mv);
  }

  /**
   * Callback for each opcode executed within a method
   * @param opcode current opcode
   */
  protected void onOpcode(int opcode) {}

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    onOpcode(opcode);
    super.visitFieldInsn(opcode, owner, name, descriptor);
  }

  /**
   * visitIincInsn has no opcode parameter, so the fixed IINC constant is reported in its place.
   */
  @Override
  public void visitIincInsn(int var, int increment) {
    onOpcode(Opcodes.IINC);
    super.visitIincInsn(var, increment);
  }

  @Override
  public void visitInsn(int opcode) {
    onOpcode(opcode);
    super.visitInsn(opcode);
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    onOpcode(opcode);
    super.visitIntInsn(opcode, operand);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String descriptor,
                                     Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
    onOpcode(Opcodes.INVOKEDYNAMIC);
    super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    onOpcode(opcode);
    super.visitJumpInsn(opcode, label);
  }

  @Override
  public void visitLdcInsn(Object value) {
    onOpcode(Opcodes.LDC);
    super.visitLdcInsn(value);
  }

  @Override
  public void visitLookupSwitchInsn(Label defaultBranch, int[] keys, Label[] branches) {
    onOpcode(Opcodes.LOOKUPSWITCH);
    super.visitLookupSwitchInsn(defaultBranch, keys, branches);
  }

  @Override
  @Deprecated
  public void visitMethodInsn(int opcode, String owner, String name, String descriptor) {
    onOpcode(opcode);
    super.visitMethodInsn(opcode, owner, name, descriptor);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String descriptor,
                              boolean isInterface) {
    onOpcode(opcode);
    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
  }

  @Override
  public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    onOpcode(Opcodes.MULTIANEWARRAY);
    super.visitMultiANewArrayInsn(descriptor, numDimensions);
  }

  /**
   * Both switch forms report their opcode once per instruction, however many keys or branches the
   * switch holds.
   */
  @Override
  public void visitTableSwitchInsn(int min, int max, Label defaultBranch, Label... branches) {
    onOpcode(Opcodes.TABLESWITCH);
    super.visitTableSwitchInsn(min, max, defaultBranch, branches);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    onOpcode(opcode);
    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    onOpcode(opcode);
    super.visitVarInsn(opcode, var);
  }
}
