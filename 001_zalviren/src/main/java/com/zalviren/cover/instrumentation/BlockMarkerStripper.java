/*
 * Drops every static call to the begin or end block marker as a method is visited, so all other
 * instructions reach the next visitor unchanged.
 */
package com.zalviren.cover.instrumentation;

import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

/**
 * Strips {@link BlockMarkers} instructions from a method, leaving it otherwise unchanged.
 */
public final class BlockMarkerStripper extends MethodVisitor {
  public BlockMarkerStripper(MethodVisitor nextVisitor) {
    super(Opcodes.ASM9, nextVisitor);
  }

  @Override
  public final void visitMethodInsn(
      int opcode, String owner, String name, String descriptor, boolean isInterface) {
    // Owner and name must both match, so other calls into the marker class pass through.
    if (owner.equals(BlockMarkers.internalName)) {
      if (name.equals("<beginBlock>") || name.equals("<endBlock>")) {
        return; // Don't emit.
      }
    }
    super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
  }
}
