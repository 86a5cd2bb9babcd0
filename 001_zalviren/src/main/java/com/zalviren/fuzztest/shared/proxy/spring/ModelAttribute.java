package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * Values of a Spring MVC {@code @ModelAttribute} annotation on a controller parameter.
 */
public final class ModelAttribute {

  /**
   * The model attribute name, empty when none was given.
   */
  public final String name;

  public ModelAttribute(String name) {
    this.name = name;
  }
}
