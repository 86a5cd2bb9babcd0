/*
 * A step decides per class whether it applies, and if it does, it wraps the next ASM visitor; it
 * may also name classes to retransform, none by default.
 */
package com.zalviren.cover.instrumentation;

import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;

import org.objectweb.asm.ClassVisitor;

public interface InstrumentationStep {

  boolean shouldClassBeInstrumented(
      ClassLoader loader,
      String className,
      Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain);

  ClassVisitor makeTransformer(ClassVisitor visitor, ClassLoader destination);

  default List<Class<?>> getRetransformClasses() { return Collections.emptyList(); }
}
