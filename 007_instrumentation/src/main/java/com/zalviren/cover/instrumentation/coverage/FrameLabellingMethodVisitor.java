package com.zalviren.cover.instrumentation.coverage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Moves the labels in front of each NEW instruction to fresh labels placed after a marker call,
 * remapping the labels of uninitialized types in stack map frames to match.
 */
public class FrameLabellingMethodVisitor extends MethodGenericInsnAdapter {
  /**
   * This method does nothing at runtime. Calls to it exist only so later visitors can recognise
   * the point just before a NEW.
   */
  public static void frameBeginningWithNewInstructionMarker() {}
  public static String FRAME_LABELLING_VISITOR_CLASS =
      "com/zalviren/cover/instrumentation/coverage/FrameLabellingMethodVisitor";
  public static String FRAME_LABELLING_MARKER_METHOD = "frameBeginningWithNewInstructionMarker";
  public static String FRAME_LABELLING_MARKER_DESC = "()V";

  public static boolean isFrameBeginningWithNewInstructionMarker(
      String owner, String name, String desc) {
    return FRAME_LABELLING_VISITOR_CLASS.equals(owner)
        && FRAME_LABELLING_MARKER_METHOD.equals(name)
        && FRAME_LABELLING_MARKER_DESC.equals(desc);
  }

  private Map<Label, Label> remappedLabels = new HashMap<>();
  /**
   * Labels visited since the last instruction; these are the labels that sit directly on the next
   * instruction.
   */
  private List<Label> lastLabels = new ArrayList<>();

  public FrameLabellingMethodVisitor(int api, MethodVisitor mv) {
    super(api, mv);
  }

  private void remap(Object[] frame, int len) {
    for (int i = 0; i < len; ++i) {
      if (frame[i] instanceof Label) {
        // A frame may name a NEW's label before that NEW is reached. The fresh label created here
        // is reused when visitNewInsn moves it.
        frame[i] = remappedLabels.computeIfAbsent((Label) frame[i], (x) -> new Label());
      }
    }
  }

  @Override
  protected void visitGenericInsn(int opcode) {
    // Any instruction ends the run of labels, so only labels directly before a NEW are moved.
    lastLabels.clear();
  }

  @Override
  public void visitFrame(
      int type, int numLocal, Object[] local, int numStack, Object[] stack) {
    remap(local, numLocal);
    remap(stack, numStack);
    super.visitFrame(type, numLocal, local, numStack, stack);
  }

  @Override
  public void visitLabel(Label label) {
    lastLabels.add(label);
    super.visitLabel(label);
  }

  private void visitNewInsn(String type) {
    // Use the labels already remapped for the labels seen since the last instruction; if there
    // are none, map all of those labels to one fresh label. The new labels are placed after the
    // marker call, directly before the NEW.
    Set<Label> mergeLabels =
        lastLabels
            .stream()
            .map(remappedLabels::get)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
    // No earlier frame referred to these labels, so they all share one fresh label.
    if (mergeLabels.isEmpty()) {
      Label label = new Label();
      lastLabels.forEach((Label l) -> remappedLabels.put(l, label));
      mergeLabels.add(label);
    }
    // The original labels stay before the marker call, so jumps to them still execute the marker
    // first.
    visitMethodInsn(
        Opcodes.INVOKESTATIC,
        FRAME_LABELLING_VISITOR_CLASS,
        FRAME_LABELLING_MARKER_METHOD,
        FRAME_LABELLING_MARKER_DESC,
        false);
    for (Label label : mergeLabels) {
      super.visitLabel(label);
    }
    super.visitGenericInsn(Opcodes.NEW);
    super.visitTypeInsn(Opcodes.NEW, type);
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    if (opcode == Opcodes.NEW) {
      visitNewInsn(type);
    } else {
      super.visitTypeInsn(opcode, type);
    }
    // Clears the pending labels after both NEW and other type instructions.
    lastLabels.clear();
  }
}
