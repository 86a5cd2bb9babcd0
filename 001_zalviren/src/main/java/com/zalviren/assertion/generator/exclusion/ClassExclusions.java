package com.zalviren.assertion.generator.exclusion;

import com.zalviren.cover.exception.StackTraceUtils;
import com.zalviren.cover.logging.Phase;

import org.slf4j.MDC;

/**
 * Classes that belong to this tool itself (its own packages, the libraries it ships relocated
 * under them, and the recording runtime), which are never instrumented nor used as values in
 * generated tests; and the phase of work that the log lines of this thread belong to.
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

  /**
   * Hands on a value read reflectively from a class of the code under test, e.g. a declaring class
   * or declared annotations, where the reading code itself calls no user code.
   */
  public static <T> T check(T value) {
    return value;
  }

  /**
   * Marks the log lines that follow on this thread with the phase's label (the logging patterns
   * print it as %X{phase}).
   */
  public static void setPhase(Phase phase) {
    MDC.put("phase", phase.label);
  }
}
