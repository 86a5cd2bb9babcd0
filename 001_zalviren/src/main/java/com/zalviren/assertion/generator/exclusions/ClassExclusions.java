package com.zalviren.assertion.generator.exclusions;

import com.zalviren.cover.exception.StackTraceUtils;

import java.util.Optional;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The refinement loop's view of an exception that a test case threw: whether it comes from this
 * tool itself, whether the class under test threw it, and its causes.
 */
public final class ClassExclusions {
  private static final Logger logger = LoggerFactory.getLogger(ClassExclusions.class);

  private ClassExclusions() {}

  public static void trace(String message) {
    logger.trace(message);
  }

  /** True for an exception of the tool's own classes, which no generated test can expect. */
  public static boolean isExcluded(Throwable thrown) {
    return thrown != null
        && com.zalviren.assertion.generator.exclusion.ClassExclusions.isExcluded(
            thrown.getClass().getName());
  }

  /** True for an exception that a limitation message can tell the user of. */
  public static boolean isReportable(Throwable thrown) {
    return thrown != null && !isExcluded(thrown);
  }

  /**
   * True when the first frame of user code in the exception's stack trace (frames of the tool,
   * class loaders and reflection skipped) lies in the class, or in a class nested in it.
   */
  public static boolean isThrownBy(String className, Throwable thrown) {
    StackTraceElement[] frames = StackTraceUtils.getCauseUserStackTrace(thrown.getStackTrace());
    if (frames.length == 0) {
      return false;
    }
    String thrower = frames[0].getClassName();
    return thrower.equals(className) || thrower.startsWith(className + "$");
  }

  /** The exception itself or the first of its causes that is of the type. */
  public static <T extends Throwable> Optional<T> findCause(Throwable thrown, Class<T> type) {
    return Optional.ofNullable(ExceptionUtils.throwableOfType(thrown, type));
  }
}
