package com.zalviren.fuzztest.shared.proxy;

import com.zalviren.fuzztest.shared.proxy.spring.ControllerMethodParam;
import com.zalviren.fuzztest.shared.proxy.spring.ControllerRequestMapping;
import com.zalviren.fuzztest.shared.proxy.spring.DataRepository;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Every member has a neutral default: no-op, false, null or an empty list. Implementations
 * override only what they support, and callers must handle the null results when a method is not
 * overridden.
 */
public interface SpringObjectConstructor {
  /**
   * Setup for a specific class (e.g. an entity class) that we are about to use.
   *
   * @param clazz The class.
   */
  default void setup(final Class<?> clazz) {}

  /**
   * Setup for an entity class that we are about to use.
   *
   * @param entityClass The name of the entity class.
   */
  default void setup(final String entityClass) {}

  /**
   * @param clazz - Check if this is a spring boot controller
   * @return boolean - true if controller is a Spring Boot Controller..
   */
  default boolean isSpringBootController(final Class<?> clazz) {
    return false;
  }

  /**
   * @param method method in a Spring Boot Controller
   * @return ControllerRequestMapping - path for a controller
   */
  default ControllerRequestMapping getSpringBootControllerRequestMapping(final Executable method) {
    // Null by default, so callers must check before using the mapping.
    return null;
  }

  /**
   * Returns a List of ControllerMethodParam for a spring boot controller method.
   *
   * @param method method in a Spring Boot Controller
   * @return List<ControllerMethodParam> - all the parameters and their default values if set
   */
  default List<ControllerMethodParam> getControllerMethodParameterNamesAndDefaultValues(
      final Executable method) {
    // A new mutable list on every call, so callers can add to it without touching shared state.
    return new ArrayList<>();
  }

  /** Return a DataRepository for an Entity. */
  default DataRepository buildDataRepository(
      final Class<?> entityClass,
      final Class<?> idClass,
      final Class<?> clazz,
      final Collection<Executable> method) {
    // Null by default, for any entity and id class.
    return null;
  }

  /**
   * By default no controller parameter is treated as required.
   */
  default boolean isRequiredControllerParameter(final Class<?> type, final Annotation[] annotation) {
    return false;
  }

  /** Return the name of the required request header */
  default String getRequestHeaderName(final Annotation requestHeaderAnnotation) {
    return null;
  }

  /** Return true if @RequestHeader is required. */
  default boolean isRequestHeaderRequired(final Annotation requestHeaderAnnotation) {
    return false;
  }

  /** Return true if @RequestBody is required. */
  default boolean isRequestBodyRequired(final Annotation requestBodyAnnotation) {
    return false;
  }
}
