package com.zalviren.fuzztest.shared.proxy.spring;

import java.lang.reflect.Type;

/**
 * A started Spring application context of the user's Spring version, seen through the isolation
 * proxy.
 */
public interface ApplicationContext {

  /**
   * Thrown when the context cannot give a bean, e.g. none is defined under the name.
   */
  class ApplicationContextException extends Exception {

    public ApplicationContextException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * @param beanName the bean name
   * @return the bean with this name
   * @throws ApplicationContextException when no bean can be given
   */
  Object getBean(String beanName) throws ApplicationContextException;

  /**
   * @param beanName the bean name
   * @param requiredType the type the bean must have
   * @return the bean with this name
   * @throws ApplicationContextException when no bean of this type can be given
   */
  <T> T getBean(String beanName, Class<T> requiredType) throws ApplicationContextException;

  /**
   * @param type a class or parameterized type
   * @return the names of the beans matching the type
   * @throws ApplicationContextException when the context cannot be asked
   */
  String[] getBeanNamesForType(Type type) throws ApplicationContextException;

  /**
   * @return the Spring application context object itself
   */
  Object getWrappedApplicationContext();
}
