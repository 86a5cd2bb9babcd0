/*
 * Derives from a controller handler's request mapping its HTTP method, its route and the path
 * variables that keep a known type. fromMapping scans each brace-delimited variable in the route
 * and splits off an optional ":regex". It then looks up the handler parameter that a PathVariable
 * annotation binds to that name to get the variable's type. When the handler has none, it falls
 * back to the other declared methods of its class. Typed variables become RouteParams; untyped
 * ones are replaced by "42" in the route.
 */
package com.zalviren.fuzztest.mockmvc2;

import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.fuzztest.shared.proxy.SpringObjectConstructor;
import com.zalviren.fuzztest.shared.proxy.spring.ControllerRequestMapping;
import com.zalviren.fuzztest.shared.proxy.spring.PathVariable;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.fuzztest.shared.proxy.spring.ValidationPattern;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A routing template, describes the route but also which variables in the route are left as a
 * template.
 */
public final class RouteTemplate {

  /**
   * The first HTTP mapping as given, or "get" when the mapping lists none.
   */
  String httpMethod;
  /**
   * Holds the route after untyped placeholders have been replaced.
   */
  String route;

  List<RouteParam> params = new ArrayList<>();

  RouteTemplate() {}

  static RouteTemplate fromMapping(
      ArgumentFlags g,
      SpringObjectConstructor objConstructor,
      SpringFactories spring
  ) {
    ControllerRequestMapping mapping =
        objConstructor.getSpringBootControllerRequestMapping(g.getExecutable());

    RouteTemplate route = new RouteTemplate();
    route.route = mapping.getRoute();
    route.httpMethod = mapping.getHTTPMappings().isEmpty()
        ? "get"
        : mapping.getHTTPMappings().get(0);
    List<String> placeholders = new ArrayList<>();
    // i is moved past each "{" before looking for its matching "}", and the next search resumes
    // after that "}". Example: "/a/{id:\\d+}" yields var "id" and pattern "\\d+".
    for (int i = route.route.indexOf("{");
        i >= 0;
        i = route.route.indexOf("{", i)) {
      i++;
      int next = findClosingBrace(route.route, i);
      // An unclosed "{" yields -1 and is skipped; because i was already advanced, the next search
      // starts after it and the loop still progresses.
      if (next < i) {
        continue;
      }
      String param = route.route.substring(i, next);
      i = next;
      String var;
      String pattern;
      // Only the first colon splits, so "{a:b:c}" yields var "a" and pattern "b:c".
      int colonIndex = param.indexOf(":");
      if (colonIndex < 0) {
        var = param;
        pattern = null;
      } else {
        var = param.substring(0, colonIndex);
        pattern = param.substring(colonIndex + 1);
      }
      Class<?> type = findParamType(var, g.getExecutable(), spring);
      if (type == null) {
        // Fallback to the class's other methods: a type is taken only when exactly one distinct
        // type is found, so conflicting types leave the variable untyped.
        List<Class<?>> types =
            ReflectionUtils.getDeclaredMethodsSorted(g.getExecutable().getDeclaringClass())
                .stream()
                .map(c -> findParamType(var, c, spring))
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        if (types.size() == 1) {
          type = types.get(0);
        }
      }
      String p = pattern;
      if (p == null) {
        // The annotation pattern is read only from the handler itself, even when the type came
        // from another method.
        p = findPattern(var, g.getExecutable(), spring);
      }
      if (type != null) {
        route.params.add(new RouteParam(var, TypeDescriptor2.of(type), p));
      } else {
        // The full original text, pattern included, is kept so the replacement below matches it
        // exactly.
        placeholders.add("{" + param + '}');
      }
    }

    // Path variables without a known type get a fixed value in the route
    for (String placeholder : placeholders) {
      // String.replace substitutes every occurrence, so a repeated placeholder is filled
      // everywhere.
      route.route = route.route.replace(placeholder, "42");
    }
    return route;
  }

  /**
   * Returns the index of the "}" that closes at depth 0, or -1. Example: for "{id:\\d{2}}" scanned
   * from after the first "{", the inner "{2}" raises and lowers the depth and the final "}" is
   * returned, so the pattern is "\\d{2}".
   */
  private static int findClosingBrace(String s, int from) {
    int depth = 0;
    for (int j = from; j < s.length(); j++) {
      char c = s.charAt(j);
      if (c == '{') {
        depth++;
      } else if (c == '}') {
        if (depth == 0) {
          return j;
        }
        depth--;
      }
    }
    return -1;
  }

  @Nullable
  private static Class<?> findParamType(
      String name, Executable executable, SpringFactories springFactories) {
    int index = findPathVariableIndex(name, executable, springFactories);
    if (index >= 0) {
      return executable.getParameterTypes()[index];
    }
    return null;
  }

  @Nullable
  private static String findPattern(
      String name, Executable executable, SpringFactories springFactories) {
    int index = findPathVariableIndex(name, executable, springFactories);
    if (index >= 0) {
      Annotation[][] allAnotations = executable.getParameterAnnotations();
      // The first annotation on that parameter that casts to ValidationPattern supplies the regex.
      for (Annotation anotation : allAnotations[index]) {
        Optional<ValidationPattern> ann = springFactories.tryCastToPattern(anotation);
        if (ann.isPresent()) {
          return ann.get().getRegexp();
        }
      }
    }
    return null;
  }

  /**
   * Returns the index of the first parameter whose PathVariable name or value equals name. A
   * parameter annotated with both attributes empty also matches if its reflective name equals
   * name; that name is the source name only when parameter names were compiled in, otherwise it is
   * arg0, arg1 and so on. Returns -1 when no parameter matches.
   */
  private static int findPathVariableIndex(
      String name, Executable executable, SpringFactories springFactories) {
    for (int i = 0; i < executable.getParameterTypes().length; i++) {
      Annotation[][] allAnotations = executable.getParameterAnnotations();
      for (Annotation anotation : allAnotations[i]) {
        Optional<PathVariable> arg = springFactories.tryCastToPathVariable(anotation);
        if (arg.isPresent()) {
          String pathVariableName = arg.get().getName();
          String pathVariableValue = arg.get().getValue();
          boolean annotationMatches = pathVariableName.equals(name) || pathVariableValue.equals(name);
          boolean matches =
              executable.getParameters()[i].getName().equals(name)
                  && (pathVariableName.isEmpty() && pathVariableValue.isEmpty());
          if (annotationMatches || matches) {
            return i;
          }
        }
      }
    }
    return -1;
  }
}
