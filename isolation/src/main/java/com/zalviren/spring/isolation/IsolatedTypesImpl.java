package com.zalviren.spring.isolation;

import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;

import java.lang.annotation.Annotation;
import java.util.Optional;

import javax.servlet.http.Cookie;

import org.springframework.beans.BeanInstantiationException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.stereotype.Repository;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.result.ContentResultMatchers;
import org.springframework.test.web.servlet.result.CookieResultMatchers;
import org.springframework.test.web.servlet.result.MockMvcResultMatchers;
import org.springframework.test.web.servlet.result.ModelResultMatchers;
import org.springframework.test.web.servlet.result.StatusResultMatchers;
import org.springframework.test.web.servlet.result.ViewResultMatchers;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.test.web.servlet.setup.StandaloneMockMvcBuilder;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.util.MultiValueMap;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * The Spring types of the user's class path, for the isolation jar. This class is loaded by the
 * isolation class loader, whose parent is the user's class loader, so the classes it names are the
 * user's. Those of libraries a Spring MVC project may lack (transactions, JDBC, Spring Data, Spring
 * Boot, JPA, Hamcrest) are looked up by name: a missing one fails as a linkage error, as a class
 * literal would, and the optional ones give empty.
 */
public final class IsolatedTypesImpl implements IsolatedTypes {

  @Override
  public Class<?> MockMvc() {
    return MockMvc.class;
  }

  @Override
  public Class<?> MockMvcBuilders() {
    return MockMvcBuilders.class;
  }

  @Override
  public Class<?> StandaloneMockMvcBuilder() {
    return StandaloneMockMvcBuilder.class;
  }

  @Override
  public Class<?> HttpStatus() {
    return HttpStatus.class;
  }

  @Override
  public Class<?> MockHttpServletResponse() {
    return MockHttpServletResponse.class;
  }

  @Override
  public Class<?> MvcResult() {
    return MvcResult.class;
  }

  @Override
  public Class<?> ResultActions() {
    return ResultActions.class;
  }

  @Override
  public Class<?> MockHttpServletRequestBuilder() {
    return MockHttpServletRequestBuilder.class;
  }

  @Override
  public Class<?> MockMvcRequestBuilders() {
    return MockMvcRequestBuilders.class;
  }

  @Override
  public Class<?> ContentResultMatchers() {
    return ContentResultMatchers.class;
  }

  @Override
  public Class<?> MockMvcResultMatchers() {
    return MockMvcResultMatchers.class;
  }

  @Override
  public Class<?> ModelResultMatchers() {
    return ModelResultMatchers.class;
  }

  @Override
  public Class<?> ViewResultMatchers() {
    return ViewResultMatchers.class;
  }

  @Override
  public Class<?> StatusResultMatchers() {
    return StatusResultMatchers.class;
  }

  @Override
  public Class<?> CookieResultMatchers() {
    return CookieResultMatchers.class;
  }

  @Override
  public Class<?> Model() {
    return Model.class;
  }

  @Override
  public Class<?> ModelMap() {
    return ModelMap.class;
  }

  @Override
  public Class<?> BindingResult() {
    return BindingResult.class;
  }

  @Override
  public Class<? extends Annotation> PathVariable() {
    return PathVariable.class;
  }

  @Override
  public Class<?> MultiValueMap() {
    return MultiValueMap.class;
  }

  @Override
  public Class<?> Repository() {
    return Repository.class;
  }

  @Override
  public Class<? extends Annotation> Transactional() {
    return annotation("org.springframework.transaction.annotation.Transactional");
  }

  @Override
  public Class<? extends Annotation> Query() {
    return annotation("org.springframework.data.jpa.repository.Query");
  }

  @Override
  public Class<? extends Annotation> SpringBootConfiguration() {
    return annotation("org.springframework.boot.SpringBootConfiguration");
  }

  @Override
  public Class<? extends Annotation> SpringBootApplication() {
    return annotation("org.springframework.boot.autoconfigure.SpringBootApplication");
  }

  @Override
  public Class<? extends Annotation> ModelAttribute() {
    return ModelAttribute.class;
  }

  @Override
  public Class<? extends Annotation> Configuration() {
    return Configuration.class;
  }

  @Override
  public Optional<Class<? extends Annotation>> Entity() {
    return find("javax.persistence.Entity").map(IsolatedTypesImpl::asAnnotation);
  }

  @Override
  public Optional<Class<? extends Annotation>> Document() {
    return find("org.springframework.data.mongodb.core.mapping.Document")
        .map(IsolatedTypesImpl::asAnnotation);
  }

  @Override
  public Optional<Class<? extends Annotation>> Embeddable() {
    return find("javax.persistence.Embeddable").map(IsolatedTypesImpl::asAnnotation);
  }

  @Override
  public Optional<Class<? extends Annotation>> MappedSuperclass() {
    return find("javax.persistence.MappedSuperclass").map(IsolatedTypesImpl::asAnnotation);
  }

  @Override
  public Optional<Class<? extends Annotation>> GeneratedValue() {
    return find("javax.persistence.GeneratedValue").map(IsolatedTypesImpl::asAnnotation);
  }

  @Override
  public Class<?> getCookieClass() {
    return Cookie.class;
  }

  @Override
  public Class<?> Matchers() {
    return load("org.hamcrest.Matchers");
  }

  @Override
  public Class<?> RequestBuilder() {
    return RequestBuilder.class;
  }

  @Override
  public Class<?> KeyHolder() {
    return load("org.springframework.jdbc.support.KeyHolder");
  }

  @Override
  public Class<?> PlatformTransactionManager() {
    return load("org.springframework.transaction.PlatformTransactionManager");
  }

  @Override
  public Class<?> TransactionDefinition() {
    return load("org.springframework.transaction.TransactionDefinition");
  }

  @Override
  public Class<?> TransactionStatus() {
    return load("org.springframework.transaction.TransactionStatus");
  }

  @Override
  public Optional<Class<?>> MethodValidationPostProcessor() {
    return find("org.springframework.validation.beanvalidation.MethodValidationPostProcessor");
  }

  @Override
  public Optional<Class<? extends Annotation>> Validated() {
    return find("org.springframework.validation.annotation.Validated")
        .map(IsolatedTypesImpl::asAnnotation);
  }

  @Override
  public Class<?> BeanCreationException() {
    return BeanCreationException.class;
  }

  @Override
  public Class<?> BeanInstantiationException() {
    return BeanInstantiationException.class;
  }

  private static Optional<Class<?>> find(String name) {
    try {
      return Optional.of(Class.forName(name, false, IsolatedTypesImpl.class.getClassLoader()));
    } catch (ClassNotFoundException | LinkageError absent) {
      return Optional.empty();
    }
  }

  private static Class<?> load(String name) {
    return find(name).orElseThrow(() -> new NoClassDefFoundError(name));
  }

  private static Class<? extends Annotation> annotation(String name) {
    return asAnnotation(load(name));
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Annotation> asAnnotation(Class<?> type) {
    return (Class<? extends Annotation>) type;
  }
}
