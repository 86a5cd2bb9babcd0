package com.zalviren.cover.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Tells the static analysis to leave the named bug patterns of the annotated code unreported. */
@Retention(RetentionPolicy.CLASS)
public @interface SuppressFBWarnings {
  /** The bug patterns not to report. */
  String[] values() default {};

  /** Why the code is right as it is. */
  String reason() default "";
}
