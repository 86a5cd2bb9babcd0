package com.zalviren.combiner.source;

/**
 * Names of the test classes the combiner writes.
 */
public final class ClassNames {

  private ClassNames() {
  }

  /**
   * The qualified name with its simple name replaced, e.g. ("com.a.FooTest", "FooTest12") gives
   * "com.a.FooTest12"; a name without a package gives the new simple name.
   */
  public static String replaceSimpleName(String qualifiedName, String simpleName) {
    return qualifiedName.substring(0, qualifiedName.lastIndexOf('.') + 1) + simpleName;
  }
}
