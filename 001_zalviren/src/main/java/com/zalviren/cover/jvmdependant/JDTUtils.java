package com.zalviren.cover.jvmdependant;

/**
 * Utilities for accessing JDT.
 */
public class JDTUtils {

  /**
   * A fixed value that does not depend on the running JVM.
   */
  public static int getLatestSupportedJavaLanguageSpecificationVersion() {
    return 13;
  }
}
