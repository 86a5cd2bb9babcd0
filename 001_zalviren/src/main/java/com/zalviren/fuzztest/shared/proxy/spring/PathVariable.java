package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * View of a Spring MVC {@code @PathVariable} annotation on a controller parameter.
 */
public interface PathVariable {

  /**
   * @return the variable name given as name, empty when none was given
   */
  String getName();

  /**
   * @return the variable name given as value, empty when none was given
   */
  String getValue();
}
