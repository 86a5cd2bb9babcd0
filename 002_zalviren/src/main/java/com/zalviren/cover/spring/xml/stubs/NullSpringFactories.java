/*
 * Implements SpringFactories so that no conversion or lookup ever succeeds. The tryCastTo methods,
 * makePersistentEntity and httpStatusOfStatusCode return Optional.empty(). The two context makers,
 * the replay-results reader and the parameter-name lookup return null. No argument is read, so any
 * input, null included, gives the same answer.
 */
package com.zalviren.cover.spring.xml.stubs;

import com.zalviren.fuzztest.shared.proxy.spring.AliasFor;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.fuzztest.shared.proxy.spring.CookieValue;
import com.zalviren.fuzztest.shared.proxy.spring.HttpStatus;
import com.zalviren.fuzztest.shared.proxy.spring.ModelAttribute;
import com.zalviren.fuzztest.shared.proxy.spring.PathVariable;
import com.zalviren.fuzztest.shared.proxy.spring.PersistentEntity;
import com.zalviren.fuzztest.shared.proxy.spring.Qualifier;
import com.zalviren.fuzztest.shared.proxy.spring.ReplayResults;
import com.zalviren.fuzztest.shared.proxy.spring.SessionAttributes;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.fuzztest.shared.proxy.spring.ValidationPattern;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Optional;

public final class NullSpringFactories implements SpringFactories {
  @Override
  public final Optional<AliasFor> tryCastToAliasFor(Annotation aliasForCandidate) {
    return Optional.empty();
  }

  @Override
  public final Optional<Qualifier> tryCastToQualifier(Annotation qualifierCandidate) {
    return Optional.empty();
  }

  @Override
  public final Optional<PersistentEntity> makePersistentEntity(Class<?> entityClass) {
    return Optional.empty();
  }

  @Override
  public final Optional<CookieValue> tryCastToCookieValue(Annotation cookieValueCandidate) {
    return Optional.empty();
  }

  @Override
  public final Optional<ModelAttribute> tryCastToModelAttribute(Annotation modelAttributeCandidate) {
    return Optional.empty();
  }

  @Override
  public final Optional<SessionAttributes> tryCastToSessionAttributes(Annotation sessionAttributesCandidate) {
    return Optional.empty();
  }

  @Override
  public final Optional<PathVariable> tryCastToPathVariable(Annotation pathVariableCandidate) {
    return Optional.empty();
  }

  /**
   * Gives null rather than a context, so a caller that calls a method on the result fails with
   * NullPointerException; makeCleanTestContext behaves the same.
   */
  @Override
  public final ApplicationContext makeTestContext(Class<?> configuredClass) {
    return null;
  }

  @Override
  public final ApplicationContext makeCleanTestContext(Class<?> configuredClass) {
    return null;
  }

  /**
   * Every code, 200 and 404 included, maps to empty.
   */
  @Override
  public final Optional<HttpStatus> httpStatusOfStatusCode(int code) {
    return Optional.empty();
  }

  @Override
  public final ReplayResults getReplayResultsFromControllerResponse(Object result) {
    return null;
  }

  @Override
  public final Optional<ValidationPattern> tryCastToPattern(Annotation validationAnnotation) {
    return Optional.empty();
  }

  /**
   * paramIndex is not range-checked: an index of -1 or one past the last parameter still returns
   * null instead of throwing.
   */
  @Override
  public final String getVariableNameForParameter(Method method, int paramIndex) {
    return null;
  }
}
