package com.zalviren.accessors;

import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.VarInsnNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Finds the field a setter assigns: an instance method taking one argument whose body is just
 * "this.field = argument;" (then returns, or returns this).
 */
public final class AssignedFieldFinder {
  private AssignedFieldFinder() {}

  public static Optional<String> findAssignedField(MethodNode method, String className) {
    if ((method.access & Opcodes.ACC_STATIC) != 0 || method.name.startsWith("<")
        || Type.getArgumentTypes(method.desc).length != 1) {
      return Optional.empty();
    }
    List<AbstractInsnNode> code = new ArrayList<>();
    for (AbstractInsnNode insn : method.instructions) {
      if (insn.getOpcode() != -1) {
        code.add(insn);
      }
    }
    boolean returnsThis = code.size() == 6 && isLoad(code.get(4), 0) && code.get(5).getOpcode() == Opcodes.ARETURN;
    if (code.size() != 4 && !returnsThis
        || !isLoad(code.get(0), 0) || !isLoad(code.get(1), 1)
        || code.get(2).getOpcode() != Opcodes.PUTFIELD
        || !returnsThis && code.get(3).getOpcode() != Opcodes.RETURN) {
      return Optional.empty();
    }
    FieldInsnNode field = (FieldInsnNode) code.get(2);
    return field.owner.equals(className.replace('.', '/')) ? Optional.of(field.name) : Optional.empty();
  }

  private static boolean isLoad(AbstractInsnNode insn, int local) {
    return insn instanceof VarInsnNode && insn.getOpcode() >= Opcodes.ILOAD
        && insn.getOpcode() <= Opcodes.ALOAD && ((VarInsnNode) insn).var == local;
  }
}
