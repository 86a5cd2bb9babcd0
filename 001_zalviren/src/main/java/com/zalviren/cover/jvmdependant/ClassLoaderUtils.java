package com.zalviren.cover.jvmdependant;

/** Utilities for class loaders. */
public class ClassLoaderUtils {

  /**
   * The loader that a class loader without a parent of its own delegates to: the parent of the
   * system class loader (the platform loader, the extension loader before Java 9). It sees the
   * JDK's classes but not the application class path.
   *
   * @return the base class loader
   */
  public static ClassLoader getBaseClassLoader() {
    return ClassLoader.getSystemClassLoader().getParent();
  }
}
