package com.zalviren.analysis.classinfo.strings;

import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.InvokeDynamicInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.VarInsnNode;

/**
 * Recognises a toString that only joins constants and fields of this: no branch, no call other
 * than string building (StringBuilder, String.valueOf, the string-concatenation indy).
 */
public final class TrivialToStringDetector {
  private TrivialToStringDetector() {}

  public static boolean isTrivialToString(MethodNode method, String className) {
    String owner = className.replace('.', '/');
    boolean any = false;
    for (AbstractInsnNode insn : method.instructions) {
      int opcode = insn.getOpcode();
      if (opcode == -1) {
        continue; // labels, line numbers and frames
      }
      any = true;
      if (insn instanceof FieldInsnNode) {
        FieldInsnNode field = (FieldInsnNode) insn;
        if (opcode != Opcodes.GETFIELD || !field.owner.equals(owner)) {
          return false;
        }
      } else if (insn instanceof MethodInsnNode) {
        MethodInsnNode call = (MethodInsnNode) insn;
        if (!call.owner.equals("java/lang/StringBuilder")
            && !(call.owner.equals("java/lang/String") && call.name.equals("valueOf"))) {
          return false;
        }
      } else if (insn instanceof InvokeDynamicInsnNode) {
        if (!((InvokeDynamicInsnNode) insn).bsm.getOwner()
            .equals("java/lang/invoke/StringConcatFactory")) {
          return false;
        }
      } else if (insn instanceof VarInsnNode) {
        if (opcode != Opcodes.ALOAD || ((VarInsnNode) insn).var != 0) {
          return false;
        }
      } else if (opcode == Opcodes.NEW) {
        continue;
      } else if (opcode != Opcodes.LDC && opcode != Opcodes.DUP && opcode != Opcodes.ARETURN
          && opcode != Opcodes.ACONST_NULL && !(opcode >= Opcodes.ICONST_M1 && opcode <= Opcodes.DCONST_1)
          && opcode != Opcodes.BIPUSH && opcode != Opcodes.SIPUSH) {
        return false;
      }
    }
    return any;
  }
}
