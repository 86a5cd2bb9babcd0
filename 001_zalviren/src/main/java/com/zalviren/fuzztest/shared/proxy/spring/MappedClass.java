package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.List;

/**
 * A class mapped by the persistence provider: an entity or a mapped superclass.
 */
public interface MappedClass {

  /**
   * @return the Java class that is mapped
   */
  Class<?> getType();

  /**
   * @return the persistent fields declared by this class
   */
  List<MappedField> getMappedFields();
}
