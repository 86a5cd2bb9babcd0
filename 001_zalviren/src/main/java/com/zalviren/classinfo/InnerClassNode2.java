/*
 * An ASM ClassNode that also records, while a class file is read, the enclosing class name and
 * whether the class is anonymous or has no outer class. These come from the InnerClasses entry
 * that describes the visited class itself and from the outer-class record. visitInnerClass
 * compares against name, so visit must already have run.
 */
package com.zalviren.classinfo;

import com.zalviren.shaded.org.objectweb.asm.Opcodes;
import com.zalviren.shaded.org.objectweb.asm.tree.ClassNode;

import javax.annotation.Nullable;

/**
 * {@link ClassNode} that also records the outer class and the inner-class flags of the visited
 * class.
 */
public final class InnerClassNode2 extends ClassNode {

  @Nullable public String outerClassName;
  public boolean anonymous;
  public boolean noOuterClass;

  public InnerClassNode2() {
    // Uses the ASM9 API level.
    super(Opcodes.ASM9);
  }

  @Override
  public final void visit(
      int version, int access, String name, String signature, String superName, String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public final void visitInnerClass(
      String innerName, @Nullable String outerName, @Nullable String innerSimpleName, int access) {
    super.visitInnerClass(innerName, outerName, innerSimpleName, access);
    // Only the entry describing this class changes the extra fields; the class access flags are
    // replaced by that entry's inner-class flags.
    if (name.equals(innerName)) {
      this.access = access;
      // A null outer name keeps any owner set earlier by visitOuterClass.
      if (outerName != null) {
        outerClassName = outerName;
      }
      anonymous = innerSimpleName == null;
      noOuterClass = outerName == null;
    }
  }

  @Override
  public final void visitOuterClass(String owner, String name, String descriptor) {
    super.visitOuterClass(owner, name, descriptor);
    // ASM's ClassReader calls this before visitInnerClass, so a non-null outer name from the
    // InnerClasses entry wins.
    outerClassName = owner;
  }

}
