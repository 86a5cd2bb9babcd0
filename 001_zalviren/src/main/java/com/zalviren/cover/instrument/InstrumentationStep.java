/*
 * Contract for one bytecode rewrite: a filter that decides per class whether to apply it, and a
 * factory that wraps the next ASM visitor; any classes it lists are retransformed at registration.
 */
package com.zalviren.cover.instrument;

import com.zalviren.shaded.org.objectweb.asm.ClassVisitor;

import java.util.Collections;
import java.util.List;

public interface InstrumentationStep {
  boolean shouldInstrument(ClassLoader classLoader, String internalName, Class<?> classBeingRedefined);
  ClassVisitor createVisitor(ClassVisitor output, ClassLoader classLoader);
  default List<Class<?>> getInstrumentedClasses() {
    return Collections.emptyList();
  }
}
