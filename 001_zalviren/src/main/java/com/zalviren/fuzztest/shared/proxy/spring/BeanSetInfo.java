package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.Collection;

/**
 * A set of Spring beans, named by type where the type is known and by name only otherwise.
 */
public interface BeanSetInfo {

  /**
   * @return the types of the beans known by type
   */
  Collection<Class<?>> getBeanTypes();

  /**
   * @return the names of the beans known only by name
   */
  Collection<String> getNameOnlyBeans();
}
