/*
 * Splits one method's instruction stream between two visitors. Instructions from a call to
 * InstrumentationLabel.beginBlock up to and including the matching call to endBlock go to the
 * bypass visitor, and all others go to the wrapped visitor through super. A single flag records
 * whether the walk is inside such a section, and only visitMethodInsn changes it. Jumps and
 * switches are refused with a RuntimeException when they appear inside a section.
 */
package com.zalviren.cover.instrumentation.common;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.TypePath;

/**
 * MethodVisitor adapter which forwards the instructions inside Diffblue Instrumentation
 * sections to a bypass visitor instead of the wrapped visitor.
 */
public class SkipDiffblueInstrumentationAdapter extends MethodVisitor {
  /**
   * Set by a beginBlock call and cleared after an endBlock call. Sections are not counted, so a
   * second beginBlock before an endBlock has no extra effect, and the first endBlock ends the
   * section.
   */
  private boolean inInstrumentationSection = false;

  /**
   * Receives every instruction inside a section, so the wrapped visitor never sees them. Neither
   * visitor is given the other's instructions.
   */
  private MethodVisitor bypassMethodVisitor;

  public SkipDiffblueInstrumentationAdapter(
      MethodVisitor methodVisitor, MethodVisitor bypassMethodVisitor) {
    super(Opcodes.ASM7, methodVisitor);
    this.bypassMethodVisitor = bypassMethodVisitor;
  }

  @Override
  public void visitInsn(int opcode) {
    if (inInstrumentationSection) {
      bypassMethodVisitor.visitInsn(opcode);
    } else {
      super.visitInsn(opcode);
    }
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    if (inInstrumentationSection) {
      bypassMethodVisitor.visitIntInsn(opcode, operand);
    } else {
      super.visitIntInsn(opcode, operand);
    }
  }

  @Override
  public void visitVarInsn(int opcode, int var) {
    if (inInstrumentationSection) {
      bypassMethodVisitor.visitVarInsn(opcode, var);
    } else {
      super.visitVarInsn(opcode, var);
    }
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    if (inInstrumentationSection) {
      bypassMethodVisitor.visitTypeInsn(opcode, type);
    } else {
      super.visitTypeInsn(opcode, type);
    }
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String fieldName, String descriptor) {
    if (inInstrumentationSection) {
      bypassMethodVisitor.visitFieldInsn(opcode, owner, fieldName, descriptor);
    } else {
      super.visitFieldInsn(opcode, owner, fieldName, descriptor);
    }
  }

  @Override
  public void visitMethodInsn(
      int opcode, String owner, String name, String descriptor, boolean isInterface) {
    // The flag is set before forwarding, so the beginBlock call itself goes to the bypass visitor
    // rather than to user code.
    if (InstrumentationLabel.INSTRUMENTATION_BLOCK_START.equals(name)
        && InstrumentationLabel.INSTRUMENTATION_LABEL_CLASS.equals(owner)) {
      inInstrumentationSection = true;
    }

    if (inInstrumentationSection) {
      bypassMethodVisitor.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
    } else {
      super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
    }

    // The flag is cleared only after forwarding, so the endBlock call also reaches the bypass
    // visitor. For example, the sequence beginBlock, ICONST_1, endBlock sends all three
    // instructions to the bypass visitor, and the next instruction goes to the wrapped visitor.
    if (InstrumentationLabel.INSTRUMENTATION_BLOCK_END.equals(name)
        && InstrumentationLabel.INSTRUMENTATION_LABEL_CLASS.equals(owner)) {
      inInstrumentationSection = false;
    }
  }

  @Override
  public void visitInvokeDynamicInsn(
      String name, String descriptor, Handle bootstrapMethodHandle, Object... bootstrapMethodArguments) {
    if (inInstrumentationSection) {
      bypassMethodVisitor.visitInvokeDynamicInsn(name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
    } else {
      super.visitInvokeDynamicInsn(
          name, descriptor, bootstrapMethodHandle, bootstrapMethodArguments);
    }
  }

  @Override
  public void visitJumpInsn(int opcode, Label label) {
    if (inInstrumentationSection) {
      // A jump inside a section is not forwarded to either visitor; it raises an exception. Both
      // switch forms below follow the same rule.
      throw new RuntimeException("Diffblue instrumentation sections should not contain jumps");
    } else {
      super.visitJumpInsn(opcode, label);
    }
  }

  @Override
  public void visitLabel(Label label) {
    if (inInstrumentationSection) {
      // A label placed inside a section is registered only with the bypass visitor. Code outside
      // the section that refers to this label finds it there and not in the wrapped visitor.
      bypassMethodVisitor.visitLabel(label);
    } else {
      super.visitLabel(label);
    }
  }

  @Override
  public void visitLdcInsn(Object value) {
    if (inInstrumentationSection) {
      bypassMethodVisitor.visitLdcInsn(value);
    } else {
      super.visitLdcInsn(value);
    }
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    if (inInstrumentationSection) {
      bypassMethodVisitor.visitIincInsn(var, increment);
    } else {
      super.visitIincInsn(var, increment);
    }
  }

  @Override
  public void visitTableSwitchInsn(int min, int max, Label dflt, Label... labels) {
    if (inInstrumentationSection) {
      throw new RuntimeException("Diffblue instrumentation sections should not contain jumps");
    } else {
      super.visitTableSwitchInsn(min, max, dflt, labels);
    }
  }

  @Override
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    if (inInstrumentationSection) {
      throw new RuntimeException("Diffblue instrumentation sections should not contain jumps");
    } else {
      super.visitLookupSwitchInsn(dflt, keys, labels);
    }
  }

  @Override
  public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
    if (inInstrumentationSection) {
      bypassMethodVisitor.visitMultiANewArrayInsn(descriptor, numDimensions);
    } else {
      super.visitMultiANewArrayInsn(descriptor, numDimensions);
    }
  }

  @Override
  public AnnotationVisitor visitInsnAnnotation(
      int typeRef, TypePath typePath, String descriptor, boolean visible) {
    // Instruction annotations follow the same flag as the instruction before them. The returned
    // AnnotationVisitor comes from whichever visitor received that instruction.
    if (inInstrumentationSection) {
      return bypassMethodVisitor.visitInsnAnnotation(typeRef, typePath, descriptor, visible);
    } else {
      return super.visitInsnAnnotation(typeRef, typePath, descriptor, visible);
    }
  }

  @Override
  public void visitLineNumber(int line, Label start) {
    // Line-number entries are routed by the flag as well, so a line entry that starts inside a
    // section is recorded only by the bypass visitor.
    if (inInstrumentationSection) {
      bypassMethodVisitor.visitLineNumber(line, start);
    } else {
      super.visitLineNumber(line, start);
    }
  }
}
