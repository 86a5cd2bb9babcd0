/*
 * Supplies a class visitor that gives every method of the visited class its own NullCheckVisitor,
 * which writes to the downstream method visitor. Because a fresh visitor is made per method, the
 * symbolic stack and locals never carry over from one method to the next.
 */
package com.zalviren.cover.f.readwrite;

import com.zalviren.cover.instrumentation.InstrumentationFilter;
import com.zalviren.cover.instrumentation.MethodTransformingVisitor;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;
import com.zalviren.shaded.org.objectweb.asm.Type;

/** Class instrumenter adding explicit null checks to field accesses and method invocations. */
public final class NullCheckTransformer extends InstrumentationFilter {
  /**
   * One shared instance; each createVisitor call builds a new visitor, so the transformer itself
   * holds no per-class state.
   */
  public static final NullCheckTransformer INSTANCE = new NullCheckTransformer();

  @Override
  public final ClassVisitor createVisitor(ClassVisitor classVisitor, ClassLoader cld) {
    return new MethodTransformingVisitor(classVisitor) {
      @Override
      protected final MethodVisitor createMethodVisitor(
          int access,
          String internalName,
          String methodName,
          String desc,
          String signature,
          String[] exceptions,
          MethodVisitor methodVisitor) {
        // The internal name becomes an object Type so the inserted check can load the class as a
        // constant.
        return new NullCheckVisitor(methodVisitor, Type.getObjectType(internalName));
      }
    };
  }
}
