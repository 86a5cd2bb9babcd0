package com.zalviren.assertion.generator.exclusion;

import com.zalviren.cover.exception.StackTraceUtils;

/**
 * Classes that belong to this tool itself (its own packages, the libraries it ships relocated
 * under them, and the recording runtime), which are never instrumented nor used as values in
 * generated tests.
 */
public final class ClassExclusions {
  private ClassExclusions() {}

  /**
   * True for a binary class name, such as "com.example.Foo$Bar", that lies in the tool's own
   * packages.
   */
  public static boolean isExcluded(String className) {
    return className.startsWith(StackTraceUtils.IsDiffblueCode.DIFFBLUE_PACKAGE);
  }
}
