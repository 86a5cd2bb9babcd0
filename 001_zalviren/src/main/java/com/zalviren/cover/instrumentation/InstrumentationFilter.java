package com.zalviren.cover.instrumentation;

import com.zalviren.cover.instrument.InstrumentationStep;
import com.zalviren.cover.launcher.NoInstrumentation;

/**
 * Provides filtering functionality for {@link InstrumentationStep}s: classes from the boot or
 * system class loader, from {@link NoInstrumentation} class loaders, from class loaders without a
 * parent, or from excluded packages are not instrumented.
 */
public abstract class InstrumentationFilter implements InstrumentationStep {
  private static final ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();

  @Override
  public final boolean shouldInstrument(
      ClassLoader caller, String className, Class<?> classRedefinedOrNull) {
    // A null caller is the bootstrap loader. Loaders without a parent sit directly under bootstrap
    // and are treated like it.
    if (caller == null
        || caller == systemClassLoader
        || caller instanceof NoInstrumentation
        || caller.getParent() == null) {
      return false;
    }
    // Names are in internal form with slashes. The listed prefixes cover JDK internals, the build
    // tool, and the mocking and Spring libraries.
    if (className != null) {
      return !(className.startsWith("com/sun/")
          || className.startsWith("sun/")
          || className.startsWith("jdk/")
          || className.startsWith("org/gradle/")
          || className.startsWith("net/bytebuddy/")
          || className.startsWith("org/objenesis/")
          || className.startsWith("org/apache/xerces/")
          || className.startsWith("org/mockito/")
          || className.startsWith("org/springframework/context/")
          || className.startsWith("org/springframework/beans/")
          || className.startsWith("org/springframework/boot/")
          || className.startsWith("org/springframework/security/crypto/"));
    }
    // A null class name skips the package check and is instrumented.
    return true;
  }
}
