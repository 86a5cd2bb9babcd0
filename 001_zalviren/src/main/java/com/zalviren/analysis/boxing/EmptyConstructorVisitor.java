package com.zalviren.analysis.boxing;

import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

/**
 * Visits a constructor and tells whether its body does nothing but call a no-argument
 * constructor of this or its superclass on this and return.
 */
public final class EmptyConstructorVisitor extends MethodVisitor {
  /** How far the body matched "ALOAD 0; INVOKESPECIAL <init>()V; RETURN". */
  private int matched;
  private boolean other;

  public EmptyConstructorVisitor() {
    super(Opcodes.ASM9);
  }

  public boolean isEmptyConstructor() {
    return !other && matched == 3;
  }

  @Override
  public void visitVarInsn(int opcode, int varIndex) {
    step(matched == 0 && opcode == Opcodes.ALOAD && varIndex == 0);
  }

  @Override
  public void visitMethodInsn(
      int opcode, String owner, String name, String descriptor, boolean isInterface) {
    step(matched == 1 && opcode == Opcodes.INVOKESPECIAL && name.equals("<init>")
        && descriptor.equals("()V"));
  }

  @Override
  public void visitInsn(int opcode) {
    step(matched == 2 && opcode == Opcodes.RETURN);
  }

  private void step(boolean expected) {
    if (expected) {
      matched++;
    } else {
      other = true;
    }
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    other = true;
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    other = true;
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    other = true;
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String descriptor,
      com.zalviren.shaded.org.objectweb.asm.Handle bootstrapMethodHandle,
      Object... bootstrapMethodArguments) {
    other = true;
  }

  @Override
  public void visitJumpInsn(int opcode, com.zalviren.shaded.org.objectweb.asm.Label label) {
    other = true;
  }

  @Override
  public void visitLdcInsn(Object value) {
    other = true;
  }

  @Override
  public void visitIincInsn(int varIndex, int increment) {
    other = true;
  }

  @Override
  public void visitTableSwitchInsn(int min, int max,
      com.zalviren.shaded.org.objectweb.asm.Label dflt,
      com.zalviren.shaded.org.objectweb.asm.Label... labels) {
    other = true;
  }

  @Override
  public void visitLookupSwitchInsn(com.zalviren.shaded.org.objectweb.asm.Label dflt, int[] keys,
      com.zalviren.shaded.org.objectweb.asm.Label[] labels) {
    other = true;
  }

  @Override
  public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    other = true;
  }
}
