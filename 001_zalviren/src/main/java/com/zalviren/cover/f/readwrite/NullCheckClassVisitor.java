/*
 * Gives each visited method a ReadWriteMethodVisitor built from the downstream visitor, a flag
 * that is true only for constructors ("<init>"), and the owner's object type. That visitor and the
 * untouched downstream visitor are then both handed to a BlockRedirectingMethodVisitor.
 */
package com.zalviren.cover.f.readwrite;

import com.zalviren.cover.instrumentation.BlockRedirectingMethodVisitor;
import com.zalviren.cover.instrumentation.MethodTransformingVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Type;

public final class NullCheckClassVisitor extends MethodTransformingVisitor {
  public NullCheckClassVisitor(ClassVisitor parent) {
    super(parent);
  }

  @Override
  protected final MethodVisitor createMethodVisitor(
      int access,
      String internalName,
      String methodName,
      String desc,
      String signature,
      String[] exceptions,
      MethodVisitor methodVisitor) {
    ReadWriteMethodVisitor readWriteVisitor =
        new ReadWriteMethodVisitor(
            methodVisitor, methodName.equals("<init>"), Type.getObjectType(internalName));
    return new BlockRedirectingMethodVisitor(readWriteVisitor, methodVisitor);
  }
}
