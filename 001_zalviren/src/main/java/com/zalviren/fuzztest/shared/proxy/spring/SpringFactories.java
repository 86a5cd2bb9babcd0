package com.zalviren.fuzztest.shared.proxy.spring;

import com.zalviren.fuzztest.shared.proxy.LibraryLinkageException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Optional;

/**
 * Spring support of the user's Spring version: views of Spring annotations, test contexts and
 * MockMvc results. The implementation lives in the isolation jar; {@code NullSpringFactories}
 * stands when Spring is absent. Each tryCastTo method gives empty for an annotation of another
 * kind.
 */
public interface SpringFactories {

  Optional<AliasFor> tryCastToAliasFor(Annotation annotation);

  Optional<Qualifier> tryCastToQualifier(Annotation annotation);

  Optional<PersistentEntity> makePersistentEntity(Class<?> someClass);

  Optional<CookieValue> tryCastToCookieValue(Annotation value);

  Optional<ModelAttribute> tryCastToModelAttribute(Annotation annotation);

  Optional<SessionAttributes> tryCastToSessionAttributes(Annotation annotation);

  Optional<PathVariable> tryCastToPathVariable(Annotation annotation);

  ApplicationContext makeTestContext(Class<?> sourceClass);

  ApplicationContext makeCleanTestContext(Class<?> sourceClass);

  Optional<HttpStatus> httpStatusOfStatusCode(int statusCode);

  ReplayResults getReplayResultsFromControllerResponse(Object response);

  Optional<ValidationPattern> tryCastToPattern(Annotation annotation);

  /** The name Spring derives for the parameter; fails where the user's Spring lacks the call. */
  String getVariableNameForParameter(Method method, int parameterIndex)
      throws LibraryLinkageException;
}
