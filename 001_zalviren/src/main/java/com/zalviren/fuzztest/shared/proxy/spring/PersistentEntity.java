package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.List;

/**
 * Persistence information of an entity class: the entity itself and its mapped superclasses.
 */
public interface PersistentEntity {

  /**
   * @return the mapping of the entity class itself
   */
  MappedClass getInfo();

  /**
   * @return the mappings of the entity's mapped superclasses
   */
  List<MappedClass> getMappedSuperClasses();
}
