package com.zalviren.cover.instrumentation.common;

import com.zalviren.cover.instrumentation.InstrumentationStep;
import com.zalviren.cover.launcher.NoInstrumentation;

import java.security.ProtectionDomain;

/**
 * Provides a basic {@link #shouldClassBeInstrumented(ClassLoader, String, Class,
 * ProtectionDomain)} that is suitable for external (user) code, namely, one that skips classes of
 * the boot and system class loaders, of non-instrumenting class loaders and excluded classes. A
 * subclass still needs to implement {@link
 * InstrumentationStep#makeTransformer(ClassVisitor, ClassLoader)} to do it's job.
 */
public abstract class UserCodeInstrumentationStep implements InstrumentationStep {

  /**
   * Read once at class initialisation and compared by identity, so only that exact loader is
   * skipped.
   */
  private static final ClassLoader SYSTEM_CLASS_LOADER = ClassLoader.getSystemClassLoader();

  /**
   * Plain prefix match on internal names, so each prefix also covers all subpackages. A null name
   * is not excluded here.
   */
  public static boolean isExcludedClass(String internalClassName) {
    // exclude classes which are not user code
    if (internalClassName != null
        && (internalClassName.startsWith("com/sun/")
        || internalClassName.startsWith("sun/")
        || internalClassName.startsWith("jdk/")
        || internalClassName.startsWith("org/gradle/")
        || internalClassName.startsWith("org/springframework/context/")
        || internalClassName.startsWith("org/springframework/beans/")
        || internalClassName.startsWith("org/springframework/boot/autoconfigure/"))) {
      return true;
    } else {
      return false;
    }
  }

  /** Do not instrument boot loader classes. */
  @Override
  public boolean shouldClassBeInstrumented(
      ClassLoader loader,
      String internalClassName,
      Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain) {

    // A null loader is the boot loader, and a loader with a null parent sits directly under it.
    // Both are skipped, as are loaders marked NoInstrumentation.
    return ((loader != null) && (loader != SYSTEM_CLASS_LOADER)
            && !(loader instanceof NoInstrumentation)
            && loader.getParent() != null
            && !isExcludedClass(internalClassName));
  }
}
