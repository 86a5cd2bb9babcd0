/*
 * Supplies the filter that wraps a class visitor in a JsrInliningClassVisitor, which inlines
 * JSR/RET in classes older than Java 6 before passing them on.
 */
package com.zalviren.cover.instrumentation.jsr;

import com.zalviren.cover.instrumentation.InstrumentationFilter;
import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

/** {@link InstrumentationFilter} which produces a {@link JsrInliningClassVisitor}. */
public final class JsrInliningClassVisitorFactory extends InstrumentationFilter {
  public static final JsrInliningClassVisitorFactory INSTANCE = new JsrInliningClassVisitorFactory();

  @Override
  public final ClassVisitor createVisitor(ClassVisitor cv, ClassLoader loader) {
    // EXPAND_FRAMES is the flag used when such a rewritten, buffered class is read again into cv.
    return new JsrInliningClassVisitor(cv, loader, ClassReader.EXPAND_FRAMES);
  }
}
