package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * View of a Spring {@code @Qualifier} annotation. The isolation jar gives it for annotations of
 * the user's Spring version.
 */
public interface Qualifier {

  /**
   * @return the qualifying bean name, empty when none was given
   */
  String value();
}
