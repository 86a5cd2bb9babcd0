package com.zalviren.analysis.boxing;

import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.JumpInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;

/**
 * Tells whether a constructor is trivial in its own body: straight-line code that writes only
 * fields of its own class. Whether what it calls is trivial too is judged by BoxingCallRule once
 * the callees are known.
 */
public final class TrivialConstructorChecker {
  private TrivialConstructorChecker() {}

  public static boolean isLocallyTrivialConstructor(MethodNode method, ClassNode classNode) {
    if (!method.name.equals("<init>")) {
      return false;
    }
    for (AbstractInsnNode insn : method.instructions) {
      int opcode = insn.getOpcode();
      if (insn instanceof JumpInsnNode || opcode == Opcodes.TABLESWITCH
          || opcode == Opcodes.LOOKUPSWITCH || opcode == Opcodes.ATHROW
          || opcode == Opcodes.PUTSTATIC || opcode == Opcodes.MONITORENTER
          || (opcode >= Opcodes.IASTORE && opcode <= Opcodes.SASTORE)) {
        return false;
      }
      if (opcode == Opcodes.PUTFIELD && !((FieldInsnNode) insn).owner.equals(classNode.name)) {
        return false;
      }
    }
    return method.tryCatchBlocks == null || method.tryCatchBlocks.isEmpty();
  }
}
