package com.zalviren.spring.isolation;

import com.zalviren.fuzztest.shared.proxy.IsolatedTypes;

import java.lang.annotation.Annotation;
import java.util.Optional;

import javax.servlet.http.Cookie;

import org.springframework.test.web.servlet.MockMvc;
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

/**
 * The Spring types of the user's class path, for the isolation jar. This class is loaded by the
 * isolation class loader, whose parent is the user's class loader, so the classes it names are the
 * user's. Those of libraries a Spring MVC project may lack (transactions, JDBC) are looked up by
 * name. The members the program never calls return null.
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
    return null;
  }

  @Override
  public Class<?> MockHttpServletResponse() {
    return null;
  }

  @Override
  public Class<?> MvcResult() {
    return null;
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
    return null;
  }

  @Override
  public Class<?> MultiValueMap() {
    return MultiValueMap.class;
  }

  @Override
  public Class<?> Repository() {
    return null;
  }

  @Override
  public Class<? extends Annotation> Transactional() {
    return null;
  }

  @Override
  public Class<? extends Annotation> Query() {
    return null;
  }

  @Override
  public Class<? extends Annotation> SpringBootConfiguration() {
    return null;
  }

  @Override
  public Class<? extends Annotation> SpringBootApplication() {
    return null;
  }

  @Override
  public Class<? extends Annotation> ModelAttribute() {
    return ModelAttribute.class;
  }

  @Override
  public Class<? extends Annotation> Configuration() {
    return null;
  }

  @Override
  public Optional<Class<? extends Annotation>> Entity() {
    return null;
  }

  @Override
  public Optional<Class<? extends Annotation>> Document() {
    return null;
  }

  @Override
  public Optional<Class<? extends Annotation>> Embeddable() {
    return null;
  }

  @Override
  public Optional<Class<? extends Annotation>> MappedSuperclass() {
    return null;
  }

  @Override
  public Optional<Class<? extends Annotation>> GeneratedValue() {
    return null;
  }

  @Override
  public Class<?> getCookieClass() {
    return Cookie.class;
  }

  @Override
  public Class<?> Matchers() {
    return null;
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
    return null;
  }

  @Override
  public Optional<Class<? extends Annotation>> Validated() {
    return null;
  }

  @Override
  public Class<?> BeanCreationException() {
    return null;
  }

  @Override
  public Class<?> BeanInstantiationException() {
    return null;
  }

  /** A class of a library the project may lack: missing, it fails as a class literal would. */
  private static Class<?> load(String name) {
    try {
      return Class.forName(name, false, IsolatedTypesImpl.class.getClassLoader());
    } catch (ClassNotFoundException absent) {
      throw new NoClassDefFoundError(name);
    }
  }
}
