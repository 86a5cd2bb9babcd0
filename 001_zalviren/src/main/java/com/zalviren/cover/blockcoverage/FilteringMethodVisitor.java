package com.zalviren.cover.blockcoverage;

import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

/**
 * Removes the marker calls inserted by {@link NewInstructionMarkerVisitor} before they reach the
 * delegate {@link com.zalviren.shaded.org.objectweb.asm.MethodVisitor}.
 */
public final class FilteringMethodVisitor extends MethodVisitor {
  public FilteringMethodVisitor(int api, MethodVisitor methodVisitor) {
    // The api argument is ignored and ASM9 is always used.
    super(Opcodes.ASM9, methodVisitor);
  }

  @Override
  public final void visitMethodInsn(
      int opcode, String owner, String name, String desc, boolean isInterface) {
    // Marker calls are dropped. Every other call passes through unchanged.
    if (!NewInstructionMarkerVisitor.isMarkerCall(owner, name, desc)) {
      super.visitMethodInsn(opcode, owner, name, desc, isInterface);
    }
  }
}
