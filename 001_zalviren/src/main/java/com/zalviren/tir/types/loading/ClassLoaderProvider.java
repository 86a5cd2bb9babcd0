package com.zalviren.tir.types.loading;

/**
 * Gives the types of the TIR access to the classes of the code under test: it holds the class
 * loader that loads them.
 */
public class ClassLoaderProvider {

  private final ClassLoader classLoader;

  public ClassLoaderProvider(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  /** Returns the class loader that loads the classes of the code under test. */
  public ClassLoader getClassLoader() {
    return classLoader;
  }
}
