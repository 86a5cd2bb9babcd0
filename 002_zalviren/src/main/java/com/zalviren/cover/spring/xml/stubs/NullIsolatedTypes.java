/*
 * Supplies an IsolatedTypes that resolves nothing: every accessor returning a Class gives null,
 * and every accessor returning an Optional gives Optional.empty(). It holds no state and takes no
 * arguments, so each answer is fixed. Code handed this instance must check each Class result for
 * null and each Optional for presence before using it.
 */
package com.zalviren.cover.spring.xml.stubs;

import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;

import java.lang.annotation.Annotation;
import java.util.Optional;

/**
 * The class and every method are final, so no subclass can replace these empty answers.
 */
public final class NullIsolatedTypes implements IsolatedTypes {
  @Override
  public final Class<?> MockMvc() {
    return null;
  }

  @Override
  public final Class<?> MockMvcBuilders() {
    return null;
  }

  @Override
  public final Class<?> StandaloneMockMvcBuilder() {
    return null;
  }

  @Override
  public final Class<?> HttpStatus() {
    return null;
  }

  @Override
  public final Class<?> MockHttpServletResponse() {
    return null;
  }

  @Override
  public final Class<?> MvcResult() {
    return null;
  }

  @Override
  public final Class<?> ResultActions() {
    return null;
  }

  @Override
  public final Class<?> MockHttpServletRequestBuilder() {
    return null;
  }

  @Override
  public final Class<?> MockMvcRequestBuilders() {
    return null;
  }

  @Override
  public final Class<?> ContentResultMatchers() {
    return null;
  }

  @Override
  public final Class<?> MockMvcResultMatchers() {
    return null;
  }

  @Override
  public final Class<?> ModelResultMatchers() {
    return null;
  }

  @Override
  public final Class<?> ViewResultMatchers() {
    return null;
  }

  @Override
  public final Class<?> StatusResultMatchers() {
    return null;
  }

  @Override
  public final Class<?> CookieResultMatchers() {
    return null;
  }

  @Override
  public final Class<?> Model() {
    return null;
  }

  @Override
  public final Class<?> ModelMap() {
    return null;
  }

  @Override
  public final Class<?> BindingResult() {
    return null;
  }

  /**
   * Although typed as an annotation class, this returns null rather than an Optional, so passing
   * it straight to Class.getAnnotation would raise NullPointerException.
   */
  @Override
  public final Class<? extends Annotation> PathVariable() {
    return null;
  }

  @Override
  public final Class<?> MultiValueMap() {
    return null;
  }

  @Override
  public final Class<?> Repository() {
    return null;
  }

  @Override
  public final Class<? extends Annotation> Transactional() {
    return null;
  }

  @Override
  public final Class<? extends Annotation> Query() {
    return null;
  }

  @Override
  public final Class<? extends Annotation> SpringBootConfiguration() {
    return null;
  }

  @Override
  public final Class<? extends Annotation> SpringBootApplication() {
    return null;
  }

  @Override
  public final Class<? extends Annotation> ModelAttribute() {
    return null;
  }

  @Override
  public final Class<? extends Annotation> Configuration() {
    return null;
  }

  @Override
  public final Class<?> Matchers() {
    return null;
  }

  /**
   * Entity, Document, Embeddable, MappedSuperclass, GeneratedValue, MethodValidationPostProcessor
   * and Validated report absence as empty, never as null, unlike the plain Class accessors.
   */
  @Override
  public final Optional<Class<? extends Annotation>> Entity() {
    return Optional.empty();
  }

  @Override
  public final Optional<Class<? extends Annotation>> Document() {
    return Optional.empty();
  }

  @Override
  public final Optional<Class<? extends Annotation>> Embeddable() {
    return Optional.empty();
  }

  @Override
  public final Optional<Class<? extends Annotation>> MappedSuperclass() {
    return Optional.empty();
  }

  @Override
  public final Class<?> RequestBuilder() {
    return null;
  }

  @Override
  public final Class<?> KeyHolder() {
    return null;
  }

  @Override
  public final Class<?> PlatformTransactionManager() {
    return null;
  }

  @Override
  public final Class<?> TransactionDefinition() {
    return null;
  }

  @Override
  public final Class<?> TransactionStatus() {
    return null;
  }

  @Override
  public final Optional<Class<? extends Annotation>> GeneratedValue() {
    return Optional.empty();
  }

  /**
   * Its name breaks the pattern of its neighbours, but it behaves the same and gives null.
   */
  @Override
  public final Class<?> getCookieClass() {
    return null;
  }

  @Override
  public final Optional<Class<?>> MethodValidationPostProcessor() {
    return Optional.empty();
  }

  @Override
  public final Optional<Class<? extends Annotation>> Validated() {
    return Optional.empty();
  }

  /**
   * This and BeanInstantiationException both give null, so calling isInstance on either result
   * would throw NullPointerException rather than answer false.
   */
  @Override
  public final Class<?> BeanCreationException() {
    return null;
  }

  @Override
  public final Class<?> BeanInstantiationException() {
    return null;
  }
}
