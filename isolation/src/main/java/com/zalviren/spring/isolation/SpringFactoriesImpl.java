package com.zalviren.spring.isolation;

import com.zalviren.fuzztest.shared.proxy.LibraryLinkageException;
import com.zalviren.fuzztest.shared.proxy.ReverseProxy;
import com.zalviren.fuzztest.shared.proxy.ReverseProxyAbstractFactory;
import com.zalviren.fuzztest.shared.proxy.UserCodeIOCaptureHandle;
import com.zalviren.fuzztest.shared.proxy.spring.AliasFor;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.fuzztest.shared.proxy.spring.Cookie;
import com.zalviren.fuzztest.shared.proxy.spring.CookieValue;
import com.zalviren.fuzztest.shared.proxy.spring.HttpStatus;
import com.zalviren.fuzztest.shared.proxy.spring.MappedClass;
import com.zalviren.fuzztest.shared.proxy.spring.MappedField;
import com.zalviren.fuzztest.shared.proxy.spring.ModelAttribute;
import com.zalviren.fuzztest.shared.proxy.spring.PathVariable;
import com.zalviren.fuzztest.shared.proxy.spring.PersistentEntity;
import com.zalviren.fuzztest.shared.proxy.spring.Qualifier;
import com.zalviren.fuzztest.shared.proxy.spring.ReplayResults;
import com.zalviren.fuzztest.shared.proxy.spring.SessionAttributes;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.fuzztest.shared.proxy.spring.ValidationPattern;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.BeansException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.Conventions;
import org.springframework.core.MethodParameter;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;

/**
 * The Spring views of the isolation jar: the user's Spring annotations seen through the shared
 * interfaces, test contexts, and what a replayed MockMvc request answered. Loaded by the isolation
 * class loader over the user's class loader, so every Spring class named here is the user's.
 */
public final class SpringFactoriesImpl implements SpringFactories {

  /** The last context made; makeTestContext reuses it until a clean one is asked for. */
  private AnnotationConfigApplicationContext lastContext;

  @Override
  public Optional<AliasFor> tryCastToAliasFor(Annotation annotation) {
    return cast(annotation, org.springframework.core.annotation.AliasFor.class)
        .map(alias -> alias::annotation);
  }

  @Override
  public Optional<Qualifier> tryCastToQualifier(Annotation annotation) {
    return cast(annotation, org.springframework.beans.factory.annotation.Qualifier.class)
        .map(qualifier -> qualifier::value);
  }

  /** An @Entity class: its persistent fields and those of its @MappedSuperclass ancestors. */
  @Override
  public Optional<PersistentEntity> makePersistentEntity(Class<?> someClass) {
    if (!hasAnnotation(someClass, "javax.persistence.Entity")) {
      return Optional.empty();
    }
    List<MappedClass> superClasses = new ArrayList<>();
    for (Class<?> type = someClass.getSuperclass(); type != null; type = type.getSuperclass()) {
      if (hasAnnotation(type, "javax.persistence.MappedSuperclass")) {
        superClasses.add(mappedClass(type));
      }
    }
    MappedClass entity = mappedClass(someClass);
    return Optional.of(new PersistentEntity() {
      @Override
      public MappedClass getInfo() {
        return entity;
      }

      @Override
      public List<MappedClass> getMappedSuperClasses() {
        return superClasses;
      }
    });
  }

  @Override
  public Optional<CookieValue> tryCastToCookieValue(Annotation value) {
    return cast(value, org.springframework.web.bind.annotation.CookieValue.class)
        .map(cookie -> new CookieValue() {
          @Override
          public String value() {
            return cookie.value();
          }

          @Override
          public String name() {
            return cookie.name();
          }

          @Override
          public boolean required() {
            return cookie.required();
          }

          @Override
          public String defaultValue() {
            return cookie.defaultValue();
          }
        });
  }

  @Override
  public Optional<ModelAttribute> tryCastToModelAttribute(Annotation annotation) {
    return cast(annotation, org.springframework.web.bind.annotation.ModelAttribute.class)
        .map(attribute -> new ModelAttribute(
            SpringObjectConstructorImpl.nameOrValue(attribute.name(), attribute.value())));
  }

  @Override
  public Optional<SessionAttributes> tryCastToSessionAttributes(Annotation annotation) {
    return cast(annotation, org.springframework.web.bind.annotation.SessionAttributes.class)
        .map(attributes -> new SessionAttributes(
            attributes.names().length > 0 ? attributes.names() : attributes.value(),
            attributes.types()));
  }

  @Override
  public Optional<PathVariable> tryCastToPathVariable(Annotation annotation) {
    return cast(annotation, org.springframework.web.bind.annotation.PathVariable.class)
        .map(variable -> new PathVariable() {
          @Override
          public String getName() {
            return variable.name();
          }

          @Override
          public String getValue() {
            return variable.value();
          }
        });
  }

  @Override
  public ApplicationContext makeTestContext(Class<?> sourceClass) {
    return lastContext != null ? view(lastContext) : makeCleanTestContext(sourceClass);
  }

  /** A new annotation-configured context of the class, started with the user's output captured. */
  @Override
  public ApplicationContext makeCleanTestContext(Class<?> sourceClass) {
    ReverseProxyAbstractFactory host = ReverseProxy.getAbstractFactory();
    try (UserCodeIOCaptureHandle capture = host != null ? host.captureUserCodeIO() : () -> { }) {
      lastContext = new AnnotationConfigApplicationContext(sourceClass);
    }
    return view(lastContext);
  }

  @Override
  public Optional<HttpStatus> httpStatusOfStatusCode(int statusCode) {
    org.springframework.http.HttpStatus status = org.springframework.http.HttpStatus.resolve(statusCode);
    return Arrays.stream(HttpStatus.values())
        .filter(named -> status != null && named.name().equals(status.name()))
        .findFirst();
  }

  /** The response of MockMvc.perform (its ResultActions) or its MvcResult. */
  @Override
  public ReplayResults getReplayResultsFromControllerResponse(Object response) {
    MvcResult result = response instanceof ResultActions
        ? ((ResultActions) response).andReturn() : (MvcResult) response;
    MockHttpServletResponse servletResponse = result.getResponse();
    org.springframework.web.servlet.ModelAndView modelAndView = result.getModelAndView();
    ReplayResults.ModelAndView model = modelAndView == null ? null : new ReplayResults.ModelAndView() {
      @Override
      public Map<String, Object> getModelMap() {
        return modelAndView.getModelMap();
      }

      @Override
      public Object getView() {
        return modelAndView.getView() != null ? modelAndView.getView() : modelAndView.getViewName();
      }
    };
    return new ReplayResults() {
      @Override
      public int getStatus() {
        return servletResponse.getStatus();
      }

      @Override
      public ModelAndView getModel() {
        return model;
      }

      @Override
      public ModelAndView getView() {
        return model;
      }

      @Override
      public String getContentType() {
        return servletResponse.getContentType();
      }

      @Override
      public String getContent() {
        try {
          return servletResponse.getContentAsString();
        } catch (UnsupportedEncodingException e) {
          throw new IllegalStateException(e);
        }
      }

      @Override
      public String getForwardedUrl() {
        return servletResponse.getForwardedUrl();
      }

      @Override
      public String getRedirectedUrl() {
        return servletResponse.getRedirectedUrl();
      }

      @Override
      public List<Cookie> getCookies() {
        return Arrays.stream(servletResponse.getCookies()).map(cookie -> new Cookie() {
          @Override
          public String name() {
            return cookie.getName();
          }

          @Override
          public String value() {
            return cookie.getValue();
          }

          @Override
          public boolean isSecure() {
            return cookie.getSecure();
          }

          @Override
          public boolean isHttpOnly() {
            return cookie.isHttpOnly();
          }

          @Override
          public int maxAge() {
            return cookie.getMaxAge();
          }
        }).collect(Collectors.toList());
      }
    };
  }

  /** A bean validation @Pattern (javax.validation), read by name: the API may be absent. */
  @Override
  public Optional<ValidationPattern> tryCastToPattern(Annotation annotation) {
    if (!annotation.annotationType().getName().equals("javax.validation.constraints.Pattern")) {
      return Optional.empty();
    }
    String regexp = (String) attribute(annotation, "regexp");
    return Optional.of(() -> regexp);
  }

  @Override
  public String getVariableNameForParameter(Method method, int parameterIndex)
      throws LibraryLinkageException {
    try {
      return Conventions.getVariableNameForParameter(new MethodParameter(method, parameterIndex));
    } catch (LinkageError e) {
      throw new LibraryLinkageException(e);
    }
  }

  private static <A extends Annotation> Optional<A> cast(Annotation annotation, Class<A> type) {
    return type.isInstance(annotation) ? Optional.of(type.cast(annotation)) : Optional.empty();
  }

  private static boolean hasAnnotation(AnnotatedElement element, String annotationName) {
    return Arrays.stream(element.getDeclaredAnnotations())
        .anyMatch(annotation -> annotation.annotationType().getName().equals(annotationName));
  }

  private static Object attribute(Annotation annotation, String name) {
    try {
      return annotation.annotationType().getMethod(name).invoke(annotation);
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }

  /**
   * The persistent fields a class declares (neither static nor transient); a field is required
   * where it is @NotNull or its column is not nullable.
   */
  private static MappedClass mappedClass(Class<?> type) {
    List<MappedField> fields = new ArrayList<>();
    for (Field field : type.getDeclaredFields()) {
      int modifiers = field.getModifiers();
      if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
          || hasAnnotation(field, "javax.persistence.Transient")) {
        continue;
      }
      boolean required = hasAnnotation(field, "javax.validation.constraints.NotNull")
          || Arrays.stream(field.getDeclaredAnnotations())
              .anyMatch(annotation -> Boolean.FALSE.equals(attribute(annotation, "nullable")));
      fields.add(new MappedField() {
        @Override
        public String getFieldName() {
          return field.getName();
        }

        @Override
        public Class<?> getType() {
          return field.getType();
        }

        @Override
        public boolean isRequired() {
          return required;
        }
      });
    }
    return new MappedClass() {
      @Override
      public Class<?> getType() {
        return type;
      }

      @Override
      public List<MappedField> getMappedFields() {
        return fields;
      }
    };
  }

  private static ApplicationContext view(AnnotationConfigApplicationContext context) {
    return new ApplicationContext() {
      @Override
      public Object getBean(String beanName) throws ApplicationContextException {
        try {
          return context.getBean(beanName);
        } catch (BeansException e) {
          throw new ApplicationContextException(e.getMessage(), e);
        }
      }

      @Override
      public <T> T getBean(String beanName, Class<T> requiredType)
          throws ApplicationContextException {
        try {
          return context.getBean(beanName, requiredType);
        } catch (BeansException e) {
          throw new ApplicationContextException(e.getMessage(), e);
        }
      }

      @Override
      public String[] getBeanNamesForType(Type type) {
        // the program never asks for bean names by type
        return null;
      }

      @Override
      public Object getWrappedApplicationContext() {
        return context;
      }
    };
  }
}
