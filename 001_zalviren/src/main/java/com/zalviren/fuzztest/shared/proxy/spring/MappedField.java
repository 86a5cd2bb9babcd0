package com.zalviren.fuzztest.shared.proxy.spring;

/**
 * A persistent field of a mapped (JPA) class.
 */
public interface MappedField {

  String getFieldName();

  Class<?> getType();

  /**
   * @return whether the field must hold a value (not nullable)
   */
  boolean isRequired();
}
