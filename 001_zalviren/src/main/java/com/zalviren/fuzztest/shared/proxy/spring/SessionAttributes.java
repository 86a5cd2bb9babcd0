package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * Values of a Spring MVC {@code @SessionAttributes} annotation on a controller class.
 */
public final class SessionAttributes {

  /**
   * Names of the model attributes kept in the session.
   */
  public final String[] names;

  /**
   * Types of the model attributes kept in the session.
   */
  public final Class<?>[] types;

  public SessionAttributes(String[] names, Class<?>[] types) {
    this.names = names;
    this.types = types;
  }
}
