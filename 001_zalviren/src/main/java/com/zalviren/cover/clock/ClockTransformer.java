/*
 * A shared, stateless transformer, reached through INSTANCE, that wraps each class visitor in a
 * ClockClassVisitor. The class loader plays no part.
 */
package com.zalviren.cover.clock;

import com.zalviren.cover.instrumentation.InstrumentationFilter;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

public final class ClockTransformer extends InstrumentationFilter {

  public static final ClockTransformer INSTANCE = new ClockTransformer();

  @Override
  public final ClassVisitor createVisitor(ClassVisitor classVisitor, ClassLoader classLoader) {
    return new ClockClassVisitor(classVisitor);
  }
}
