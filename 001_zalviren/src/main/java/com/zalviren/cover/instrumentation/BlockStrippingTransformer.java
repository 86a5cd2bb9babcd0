/*
 * Supplies an instrumentation step whose class visitor wraps each method body with a marker
 * stripper. Marker calls therefore vanish from the written class, and everything else in the class
 * stays as it was.
 */
package com.zalviren.cover.instrumentation;

import com.zalviren.cover.instrument.InstrumentationStep;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;
import com.zalviren.shaded.org.objectweb.asm.MethodVisitor;

/**
 * When run, it strips the block marker calls emitted by {@link
 * BlockMarkers#wrapWithBlockMarkers} from every method body.
 */
public final class BlockStrippingTransformer extends InstrumentationFilter {
  public static final InstrumentationStep instance = new BlockStrippingTransformer();

  @Override
  public final ClassVisitor createVisitor(ClassVisitor downstreamVisitor, ClassLoader loader) {
    // Through the superclass, class initializers and abstract or native methods bypass this
    // factory and keep their downstream visitor untouched.
    return new MethodTransformingVisitor(downstreamVisitor) {
      @Override
      protected final MethodVisitor createMethodVisitor(
          int access,
          String currentClass,
          String name,
          String desc,
          String signature,
          String[] exceptions,
          MethodVisitor downstream) {
        return new BlockMarkerStripper(downstream);
      }
    };
  }
}
