package com.zalviren.engine.classinfo.adders;

import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.shaded.org.objectweb.asm.tree.AbstractInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.FieldInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodInsnNode;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.shaded.org.objectweb.asm.tree.VarInsnNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Finds the collection field an adder adds to: an instance method taking one argument whose body
 * is just "this.field.add(argument);" (the add's result dropped, or returned).
 */
public final class AdderFinder {
  private AdderFinder() {}

  public static Optional<String> findAddedField(MethodNode method, String className) {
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
    if (code.size() < 5
        || !(code.get(0) instanceof VarInsnNode) || ((VarInsnNode) code.get(0)).var != 0
        || code.get(1).getOpcode() != Opcodes.GETFIELD
        || !(code.get(2) instanceof VarInsnNode) || ((VarInsnNode) code.get(2)).var != 1
        || !(code.get(3) instanceof MethodInsnNode) || !((MethodInsnNode) code.get(3)).name.equals("add")) {
      return Optional.empty();
    }
    int end = code.get(4).getOpcode() == Opcodes.POP ? 5 : 4;
    int last = code.size() == end + 1 ? code.get(end).getOpcode() : -1;
    if (last < Opcodes.IRETURN || last > Opcodes.RETURN) {
      return Optional.empty();
    }
    FieldInsnNode field = (FieldInsnNode) code.get(1);
    return field.owner.equals(className.replace('.', '/')) ? Optional.of(field.name) : Optional.empty();
  }
}
