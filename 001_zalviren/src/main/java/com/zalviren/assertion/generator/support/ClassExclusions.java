package com.zalviren.assertion.generator.support;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Marks in the log the step of a fuzz session that starts next. */
public final class ClassExclusions {
  private static final Logger logger = LoggerFactory.getLogger(ClassExclusions.class);

  private ClassExclusions() {}

  public static void checkpoint(String step) {
    logger.debug("Checkpoint: {}", step);
  }
}
