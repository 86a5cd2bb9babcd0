package com.zalviren.cover.instrumentation.common;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * MethodVisitor, which removes instrumentation labels.
 *
 * All calls to the begin and end methods of InstrumentationLabel are dropped.
 */
public class InstrumentationLabelCleanup extends MethodVisitor {
  /**
   * Constructor for a instrumentation cleanup visitor
   *
   * @param mv Original MethodVisitor with all the calls forwarded
   */
  public InstrumentationLabelCleanup(MethodVisitor mv) {
    super(Opcodes.ASM7, mv);
  }

  @Override
  public void visitMethodInsn(
      int opcode, String owner, String name, String descriptor, boolean isInterface) {
    // Only beginBlock and endBlock calls owned by InstrumentationLabel are dropped; other methods
    // of that class, such as createInstrumentationBlock, are still forwarded.
    if (owner.equals(InstrumentationLabel.INSTRUMENTATION_LABEL_CLASS)
        & (name.equals(InstrumentationLabel.INSTRUMENTATION_BLOCK_START)
            || name.equals(InstrumentationLabel.INSTRUMENTATION_BLOCK_END))) {
      // No stack fix-up is needed, since the markers are ()V static calls.
      return;
    }
    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
  }
}
