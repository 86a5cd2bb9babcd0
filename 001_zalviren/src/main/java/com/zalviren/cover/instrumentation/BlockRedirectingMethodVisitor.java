/*
 * Splits a method's instruction stream in two. Code outside a marker block goes to the
 * pass-through visitor. Everything from a begin marker call to the next end marker call, both
 * markers included, goes to a second visitor. One flag, switched only in visitMethodInsn, records
 * which side is active, and each instruction-level visit checks it before forwarding. Jumps and
 * switches inside a block raise an exception. Visits not overridden here, such as frames,
 * try-catch blocks, locals, maxs and the end call, always reach the pass-through visitor.
 */
package com.zalviren.cover.instrumentation;

import com.zalviren.shaded.org.objectweb.asm.AnnotationVisitor;
import com.zalviren.shaded.org.objectweb.asm.Handle;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.TypePath;

/**
 * A visitor that doesn't pass on instructions between the {@link BlockMarkers} begin and end
 * markers (inclusive), but instead feeds them to a separate visitor.
 *
 * <p>This allows code to be emitted by another visitor.
 */
public final class BlockRedirectingMethodVisitor extends MethodVisitor {
  /**
   * True from a begin marker until the next end marker. A second begin before an end doesn't nest,
   * so the first end clears it.
   */
  private boolean inBlock = false;
  /**
   * Receives every redirected instruction, including the two marker calls themselves.
   */
  private MethodVisitor blockVisitor;

  public BlockRedirectingMethodVisitor(MethodVisitor passThrough, MethodVisitor blockVisitor) {
    super(Opcodes.ASM9, passThrough);
    this.blockVisitor = blockVisitor;
  }

  @Override
  public final void visitInsn(int opcode) {
    if (inBlock) {
      blockVisitor.visitInsn(opcode);
    } else {
      super.visitInsn(opcode);
    }
  }

  @Override
  public final void visitIntInsn(int opcode, int operand) {
    if (inBlock) {
      blockVisitor.visitIntInsn(opcode, operand);
    } else {
      super.visitIntInsn(opcode, operand);
    }
  }

  @Override
  public final void visitVarInsn(int opcode, int var) {
    if (inBlock) {
      blockVisitor.visitVarInsn(opcode, var);
    } else {
      super.visitVarInsn(opcode, var);
    }
  }

  @Override
  public final void visitTypeInsn(int opcode, String type) {
    if (inBlock) {
      blockVisitor.visitTypeInsn(opcode, type);
    } else {
      super.visitTypeInsn(opcode, type);
    }
  }

  @Override
  public final void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
    if (inBlock) {
      blockVisitor.visitFieldInsn(opcode, owner, name, descriptor);
    } else {
      super.visitFieldInsn(opcode, owner, name, descriptor);
    }
  }

  @Override
  public final void visitMethodInsn(
      int opcode, String owner, String name, String descriptor, boolean isInterface) {

    // The flag is set before routing so that the begin marker itself goes to the block visitor.
    if ("<beginBlock>".equals(name) && BlockMarkers.internalName.equals(owner)) {
      inBlock = true;
    }

    if (inBlock) {
      blockVisitor.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
    } else {
      super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
    }

    // The flag is cleared only after routing, so the end marker also goes to the block visitor and
    // the next instruction returns to the pass-through chain.
    if ("<endBlock>".equals(name) && BlockMarkers.internalName.equals(owner)) {
      inBlock = false;
    }
  }

  @Override
  public final void visitInvokeDynamicInsn(
      String name, String descriptor, Handle bootstrapMethod, Object... bootstrapMethodArguments) {
    if (inBlock) {
      blockVisitor.visitInvokeDynamicInsn(
          name, descriptor, bootstrapMethod, bootstrapMethodArguments);
    } else {
      super.visitInvokeDynamicInsn(name, descriptor, bootstrapMethod, bootstrapMethodArguments);
    }
  }

  @Override
  public final void visitJumpInsn(int opcode, Label destination) {
    if (inBlock) {
      // Branches are not allowed inside a block; the exception aborts the visit instead of sending
      // a jump to either visitor.
      throw new RuntimeException("Diffblue instrumentation sections should not contain jumps");
    } else {
      super.visitJumpInsn(opcode, destination);
    }
  }

  @Override
  public final void visitLabel(Label label) {
    // Labels inside a block go only to the block visitor, so the pass-through stream never sees
    // them.
    if (inBlock) {
      blockVisitor.visitLabel(label);
    } else {
      super.visitLabel(label);
    }
  }

  @Override
  public final void visitLdcInsn(Object val) {
    if (inBlock) {
      blockVisitor.visitLdcInsn(val);
    } else {
      super.visitLdcInsn(val);
    }
  }

  @Override
  public final void visitIincInsn(int var, int increment) {
    if (inBlock) {
      blockVisitor.visitIincInsn(var, increment);
    } else {
      super.visitIincInsn(var, increment);
    }
  }

  @Override
  public final void visitTableSwitchInsn(
      int min, int max, Label dflt, Label... destinations) {
    if (inBlock) {
      // Switches count as jumps and are refused in the same way.
      throw new RuntimeException("Diffblue instrumentation sections should not contain jumps");
    } else {
      super.visitTableSwitchInsn(min, max, dflt, destinations);
    }
  }

  @Override
  public final void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    if (inBlock) {
      throw new RuntimeException("Diffblue instrumentation sections should not contain jumps");
    } else {
      super.visitLookupSwitchInsn(dflt, keys, labels);
    }
  }

  @Override
  public final void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    if (inBlock) {
      blockVisitor.visitMultiANewArrayInsn(descriptor, numDimensions);
    } else {
      super.visitMultiANewArrayInsn(descriptor, numDimensions);
    }
  }

  @Override
  public final AnnotationVisitor visitInsnAnnotation(
      int typeRef, TypePath typePath, String descriptor, boolean visible) {
    if (inBlock) {
      // An instruction annotation applies to the last visited instruction, so the annotation
      // visitor comes from whichever side received that instruction.
      return blockVisitor.visitInsnAnnotation(typeRef, typePath, descriptor, visible);
    } else {
      return super.visitInsnAnnotation(typeRef, typePath, descriptor, visible);
    }
  }

  @Override
  public final void visitLineNumber(int line, Label start) {
    if (inBlock) {
      // Line numbers inside a block go to the block visitor, together with the labels they refer
      // to.
      blockVisitor.visitLineNumber(line, start);
    } else {
      super.visitLineNumber(line, start);
    }
  }
}
