package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * View of a Spring MVC {@code @CookieValue} annotation on a controller parameter.
 */
public interface CookieValue {

  /**
   * @return the cookie name given as value, empty when none was given
   */
  String value();

  /**
   * @return the cookie name given as name, empty when none was given
   */
  String name();

  /**
   * @return whether the cookie must be present
   */
  boolean required();

  /**
   * @return the value used when the cookie is absent
   */
  String defaultValue();
}
