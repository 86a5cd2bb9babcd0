/*
 * Gives each method of a visited class a ClockMethodVisitor that rewrites its clock calls. Methods
 * whose owner lies under sun/util/logging/ are the exception.
 */
package com.zalviren.cover.clock;

import com.zalviren.cover.instrumentation.MethodTransformingVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;

/**
 * @see ClockMethodVisitor
 */
public final class ClockClassVisitor extends MethodTransformingVisitor {
  public ClockClassVisitor(final ClassVisitor classVisitor) {
    super(classVisitor);
  }

  @Override
  protected final MethodVisitor createMethodVisitor(
      int access,
      String owner,
      String name,
      String descriptor,
      String signature,
      String[] exceptions,
      MethodVisitor methodVisitor) {
    // The prefix is in internal slash-separated form. Matching methods get the downstream visitor
    // back and keep their original calls.
    if (owner.startsWith("sun/util/logging/")) {
      return methodVisitor;
    }
    return new ClockMethodVisitor(owner, access, name, descriptor, methodVisitor);
  }
}
