package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * View of a bean validation {@code @Pattern} annotation on a controller parameter.
 */
public interface ValidationPattern {

  /**
   * @return the regular expression the value must match
   */
  String getRegexp();
}
