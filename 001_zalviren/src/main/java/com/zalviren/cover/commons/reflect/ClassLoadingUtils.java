package com.zalviren.cover.commons.reflect;

/**
 * Loads classes by name through a given class loader.
 */
public final class ClassLoadingUtils {

  private ClassLoadingUtils() {
  }

  /**
   * Loads the class with the given dotted (binary) name, e.g. "java.util.List" or
   * "[Ljava.lang.String;", without running its static initialiser: the analysis only needs the
   * class, and must not run the code under test's initialisers on the way.
   */
  public static Class<?> loadClassByName(String name, ClassLoader loader)
      throws ClassNotFoundException {
    return Class.forName(name, false, loader);
  }
}
