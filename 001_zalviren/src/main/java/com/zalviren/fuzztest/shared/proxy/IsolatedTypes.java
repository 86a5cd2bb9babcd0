/*
 * Exposes Spring MVC, Spring Data, transaction, persistence, validation and bean-exception classes
 * as Class objects obtained through an implementation of this interface. Callers use the returned
 * classes with reflection instead of naming the types at compile time. Some accessors return
 * Optional, so callers must handle those classes being unavailable.
 */
package com.zalviren.fuzztest.shared.proxy;

import java.lang.annotation.Annotation;
import java.util.Optional;

public interface IsolatedTypes {

  // Spring MVC classes

  Class<?> MockMvc();

  Class<?> MockMvcBuilders();

  Class<?> StandaloneMockMvcBuilder();

  Class<?> HttpStatus();

  Class<?> MockHttpServletResponse();

  Class<?> MvcResult();

  Class<?> ResultActions();

  Class<?> MockHttpServletRequestBuilder();

  Class<?> MockMvcRequestBuilders();

  Class<?> ContentResultMatchers();

  Class<?> MockMvcResultMatchers();

  Class<?> ModelResultMatchers();

  Class<?> ViewResultMatchers();

  Class<?> StatusResultMatchers();

  Class<?> CookieResultMatchers();

  Class<?> Model();

  Class<?> ModelMap();

  Class<?> BindingResult();

  /**
   * Accessors typed Class<? extends Annotation> can go straight into reflective annotation lookups
   * such as getAnnotation.
   */
  Class<? extends Annotation> PathVariable();

  Class<?> MultiValueMap();

  Class<?> Repository();

  Class<? extends Annotation> Transactional();

  Class<? extends Annotation> Query();

  Class<? extends Annotation> SpringBootConfiguration();

  Class<? extends Annotation> SpringBootApplication();

  Class<? extends Annotation> ModelAttribute();

  Class<? extends Annotation> Configuration();

  /**
   * Entity through GeneratedValue, and later MethodValidationPostProcessor and Validated, return
   * Optional, so an empty result must be checked before use.
   */
  Optional<Class<? extends Annotation>> Entity();
  
  Optional<Class<? extends Annotation>> Document();
  
  Optional<Class<? extends Annotation>> Embeddable();

  Optional<Class<? extends Annotation>> MappedSuperclass();
  
  Optional<Class<? extends Annotation>> GeneratedValue();
  
  Class<?> getCookieClass();
  
  Class<?> Matchers();
  
  Class<?> RequestBuilder();
  
  Class<?> KeyHolder();
  
  Class<?> PlatformTransactionManager();
  
  Class<?> TransactionDefinition();
  
  Class<?> TransactionStatus();
  
  Optional<Class<?>> MethodValidationPostProcessor();
  
  Optional<Class<? extends Annotation>> Validated();
  
  Class<?> BeanCreationException();
  
  Class<?> BeanInstantiationException();
}
