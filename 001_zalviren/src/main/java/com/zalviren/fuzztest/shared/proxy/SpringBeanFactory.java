package com.zalviren.fuzztest.shared.proxy;

/** Base API for Spring bean factories. */
public interface SpringBeanFactory {

  /**
   * Destroys a singleton object using the beanName
   *
   * @param beanName String beanName
   */
  void destroySingleton(final String beanName);

  /**
   * Returns an instance using bean name
   *
   * @param beanName String beanName
   * @return An Object
   */
  Object getBean(final String beanName);

  /**
   * Either retrieves an instance or creates a new one with the provided type
   *
   * @param <T> Generic return type
   * @param beanType Type
   * @return A beanType T
   */
  <T> T getBean(final Class<T> beanType);

  /**
   * Gets an array of String that represent bean names for a given type
   *
   * @param beanType Type of the beans
   * @return An array of bean names
   */
  String[] getBeanNamesForType(final Class<?> beanType);

  /**
   * Gets an array of String that represent the dependencies for a given bean
   *
   * @param beanName Bean name
   * @return An array of dependencies names
   */
  String[] getDependenciesForBean(final String beanName);

  /**
   * Returns a boolean indicating whether the named bean is a singleton
   *
   * @param beanName Bean name
   * @return A boolean
   */
  boolean isSingleton(final String beanName);

  /**
   * Returns the type of the named bean
   *
   * @param beanName Bean name
   * @return The bean type
   */
  Class<?> getType(final String beanName);
}
