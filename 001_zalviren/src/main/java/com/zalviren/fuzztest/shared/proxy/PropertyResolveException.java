package com.zalviren.fuzztest.shared.proxy;

import java.lang.reflect.Field;
import java.lang.reflect.Parameter;

/**
 * Exception typically thrown when resolving Spring properties. Includes indication of where the
 * property requirements are defined.
 */
public class PropertyResolveException extends RuntimeException {
  /**
   * field and parameter may each be null, and the constructor does not check them. Being
   * unchecked, this exception can pass through callers that do not declare it.
   */
  private final String insertionPointDescription;
  private final Field field;
  private final Parameter parameter;

  public PropertyResolveException(
      String insertionPointDescription, Field field, Parameter parameter, Exception cause) {
    super(cause);
    this.field = field;
    this.parameter = parameter;
    this.insertionPointDescription = insertionPointDescription;
  }

  /** Field where property resolution is required if applicable. */
  public Field getField() {
    return field;
  }

  /** Parameter where property resolution is required if applicable. */
  public Parameter getParameter() {
    return parameter;
  }

  /**
   * A description of the location where the annotation requiring property placeholder resolution
   * will be found.
   */
  public String getInsertionPointDescription() {
    return insertionPointDescription;
  }
}
