/*
 * Emits a static marker call before each NEW instruction and then re-emits the labels that led up
 * to it. Stack map frames refer to a NEW by the label in front of it. Those labels are remapped to
 * replacement labels placed after the marker call. As a result, any frame an uninitialized-object
 * entry points to sits directly at the NEW, past the inserted call.
 */
package com.zalviren.cover.blockcoverage;

import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.shaded.org.objectweb.asm.Label;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An instrumentation visitor that inserts a marker call before every NEW instruction.
 *
 * <p>The labels preceding a NEW instruction are replaced in frames by fresh labels placed directly
 * before the NEW instruction, after the marker call.
 */
public class NewInstructionMarkerVisitor extends OpcodeHookVisitor {
  /**
   * Owner of the emitted marker call, matched by isMarkerCall so that later visitors can recognise
   * the call.
   */
  private static String internalName =
      Type.getInternalName(NewInstructionMarkerVisitor.class);

  /**
   * Original label to replacement label. Several originals may share one replacement, and entries
   * persist for the whole visitor.
   */
  private Map<Label, Label> replacementLabels = new LinkedHashMap<>();
  /**
   * Labels visited since the last instruction, the only ones a following NEW can take over.
   */
  private List<Label> pendingLabels = new ArrayList<>();

  /** Determines whether the given method call is the marker call inserted by this visitor. */
  public static boolean isMarkerCall(String owner, String name, String desc) {
    return internalName.equals(owner)
        && "frameBeginningWithNewInstructionMarker".equals(name)
        && "()V".equals(desc);
  }

  public NewInstructionMarkerVisitor(int api, MethodVisitor delegate) {
    super(Opcodes.ASM9, delegate);
  }

  /**
   * Changes only Label entries, which stand for uninitialized objects, and replaces them in place
   * in the caller's array.
   */
  private void replaceFrameLabels(Object[] frameElements, int length) {
    for (int i = 0; i < length; ++i) {
      if (frameElements[i] instanceof Label) {
        frameElements[i] =
            replacementLabels.computeIfAbsent((Label) frameElements[i], label -> new Label());
      }
    }
  }

  @Override
  protected final void onOpcode(int opcode) {
    // Any instruction between a label and a NEW detaches that label from the NEW.
    pendingLabels.clear();
  }

  @Override
  public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
    // A frame may name a label before its NEW is reached. computeIfAbsent then creates the
    // replacement, and the NEW branch picks it up later.
    replaceFrameLabels(local, nLocal);
    replaceFrameLabels(stack, nStack);
    super.visitFrame(type, nLocal, local, nStack, stack);
  }

  @Override
  public void visitLabel(Label label) {
    pendingLabels.add(label);
    super.visitLabel(label);
  }

  @Override
  public void visitTypeInsn(int opcode, String owner) {
    if (opcode == Opcodes.NEW) {
      // With pending labels L1 and L2, where a frame already mapped L1 to R, inlined is {R}. R is
      // emitted, and L2 stays unmapped.
      Set<Label> inlined =
          pendingLabels.stream().map(replacementLabels::get).filter(Objects::nonNull)
              .collect(CollectorUtils.toSet());

      // When no pending label has a replacement yet, one fresh label is created and every pending
      // label maps to it.
      if (inlined.isEmpty()) {
        Label instructionLabel = new Label();
        pendingLabels.forEach(label -> replacementLabels.put(label, instructionLabel));
        inlined.add(instructionLabel);
      }
      // The call is emitted before the replacement labels, so those labels land after it, right at
      // the NEW.
      visitMethodInsn(
          Opcodes.INVOKESTATIC,
          internalName,
          "frameBeginningWithNewInstructionMarker",
          "()V",
          false);
      for (Label label : inlined) {
        super.visitLabel(label);
      }
      super.onOpcode(Opcodes.NEW);
      super.visitTypeInsn(Opcodes.NEW, owner);
    } else {
      super.visitTypeInsn(opcode, owner);
    }
    // Cleared after every type instruction, not only after NEW.
    pendingLabels.clear();
  }
}
