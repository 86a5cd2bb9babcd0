package com.zalviren.cover.instrumentation;

import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Opcodes;

/**
 * Visitor which does nothing to the original class itself, but to each concrete method body
 * transforms it at the ASM level according to the implementation of createMethodVisitor.
 */
public abstract class MethodTransformingVisitor extends ClassVisitor {
  private String className;

  public MethodTransformingVisitor(ClassVisitor cv) {
    super(Opcodes.ASM9, cv);
  }

  protected final String getClassName() {
    return className;
  }

  @Override
  public void visit(
      int version,
      int access,
      String name,
      String signature,
      String superName,
      String[] interfaces) {
    // ASM calls visit before any visitMethod, so className is set by the time createMethodVisitor
    // receives it.
    className = name;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  /** Create a method visitor transforming the method body and passing it to 'downstream'. */
  protected abstract MethodVisitor createMethodVisitor(
      int access,
      String currentClass,
      String name,
      String desc,
      String signature,
      String[] exceptions,
      MethodVisitor downstream);

  @Override
  public MethodVisitor visitMethod(
      int access, String name, String desc, String signature, String[] exceptions) {

    // The downstream visitor is obtained first, so skipped methods are still copied through
    // unchanged.
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // Abstract and native are separate bits, so adding them gives the same mask as OR-ing them.
    boolean skip =
        name.equals("<clinit>") // Class initializer
            || (access & (Opcodes.ACC_ABSTRACT + Opcodes.ACC_NATIVE))
                != 0; // Can't have a body anyway.
    if (skip) {
      return mv;
    }

    return createMethodVisitor(access, className, name, desc, signature, exceptions, mv);
  }
}
