package com.zalviren.spring.isolation;

import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;
import com.zalviren.fuzztest.shared.proxy.spring.ControllerMethodParam;
import com.zalviren.fuzztest.shared.proxy.spring.ControllerRequestMapping;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ValueConstants;

/**
 * The Spring MVC reading of controller methods, for the isolation jar (loaded over the user's
 * class loader, so the annotations are the user's Spring version's): the route and HTTP methods
 * of a handler, the request names of its parameters, which of them the request must carry.
 */
public final class SpringObjectConstructorImpl implements SpringObjectConstructor {

  /**
   * The handler's route is the class-level mapping's first path combined with the method's, as
   * Spring combines them; null when the method is no handler.
   */
  @Override
  public ControllerRequestMapping getSpringBootControllerRequestMapping(final Executable method) {
    RequestMapping onMethod = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
    if (onMethod == null) {
      return null;
    }
    RequestMapping onType =
        AnnotatedElementUtils.findMergedAnnotation(method.getDeclaringClass(), RequestMapping.class);
    String route = new AntPathMatcher().combine(firstPath(onType), firstPath(onMethod));
    String absoluteRoute = route.startsWith("/") ? route : "/" + route;
    List<String> httpMethods = Arrays.stream(onMethod.method())
        .map(httpMethod -> httpMethod.name().toLowerCase(Locale.ROOT))
        .collect(Collectors.toList());
    return new ControllerRequestMapping() {
      @Override
      public String getRoute() {
        return absoluteRoute;
      }

      @Override
      public List<String> getHTTPMappings() {
        return httpMethods;
      }
    };
  }

  /** One entry a parameter: its @RequestParam name, else its name in the class file. */
  @Override
  public List<ControllerMethodParam> getControllerMethodParameterNamesAndDefaultValues(
      final Executable method) {
    List<ControllerMethodParam> params = new ArrayList<>();
    for (int i = 0; i < method.getParameterCount(); i++) {
      MethodParameter parameter = MethodParameter.forExecutable(method, i);
      parameter.initParameterNameDiscovery(new DefaultParameterNameDiscoverer());
      RequestParam requestParam = parameter.getParameterAnnotation(RequestParam.class);
      String requestName = requestParam == null ? "" : nameOrValue(requestParam.name(), requestParam.value());
      String name = !requestName.isEmpty() ? requestName
          : parameter.getParameterName() != null ? parameter.getParameterName()
          : method.getParameters()[i].getName();
      params.add(() -> name);
    }
    return params;
  }

  /** A @RequestParam that is required and has no default value. */
  @Override
  public boolean isRequiredControllerParameter(final Class<?> type, final Annotation[] annotations) {
    return Arrays.stream(annotations)
        .filter(RequestParam.class::isInstance)
        .map(RequestParam.class::cast)
        .anyMatch(param -> param.required() && ValueConstants.DEFAULT_NONE.equals(param.defaultValue()));
  }

  @Override
  public String getRequestHeaderName(final Annotation requestHeaderAnnotation) {
    RequestHeader header = (RequestHeader) requestHeaderAnnotation;
    return nameOrValue(header.name(), header.value());
  }

  @Override
  public boolean isRequestHeaderRequired(final Annotation requestHeaderAnnotation) {
    RequestHeader header = (RequestHeader) requestHeaderAnnotation;
    return header.required() && ValueConstants.DEFAULT_NONE.equals(header.defaultValue());
  }

  @Override
  public boolean isRequestBodyRequired(final Annotation requestBodyAnnotation) {
    return ((RequestBody) requestBodyAnnotation).required();
  }

  private static String firstPath(RequestMapping mapping) {
    return mapping == null || mapping.path().length == 0 ? "" : mapping.path()[0];
  }

  /** name and value are aliases; an annotation read directly gives only the one written. */
  static String nameOrValue(String name, String value) {
    return name.isEmpty() ? value : name;
  }
}
