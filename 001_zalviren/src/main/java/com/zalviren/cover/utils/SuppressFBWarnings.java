package com.zalviren.cover.utils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documentation annotation that tells the static analyser (SpotBugs) to skip the named bug
 * patterns on the annotated element, with the reason why they do not apply.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
@Documented
public @interface SuppressFBWarnings {
  /** The bug pattern names, such as "DM_DEFAULT_ENCODING". */
  String[] values() default {};

  /** Why the patterns do not apply here. */
  String reason() default "";
}
