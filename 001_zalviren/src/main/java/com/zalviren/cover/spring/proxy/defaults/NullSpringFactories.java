/*
 * Implements SpringFactories with no behaviour: every tryCastTo method, makePersistentEntity and
 * httpStatusOfStatusCode return Optional.empty(), and the context, replay-result and
 * parameter-name methods return null. No argument is read, so null inputs, unknown status codes
 * and any parameterIndex all give the same answer.
 */
package com.zalviren.cover.spring.proxy.defaults;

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

    /**
     * Empty even when the annotation really is the matching type, since no cast is tried; the same
     * holds for every tryCastTo method.
     */
    @Override
    public final Optional<AliasFor> tryCastToAliasFor(Annotation annotation) {
        return Optional.empty();
    }

    @Override
    public final Optional<Qualifier> tryCastToQualifier(Annotation annotation) {
        return Optional.empty();
    }

    /**
     * Empty for any class, including one carrying an entity annotation.
     */
    @Override
    public final Optional<PersistentEntity> makePersistentEntity(Class<?> someClass) {
        return Optional.empty();
    }

    @Override
    public final Optional<CookieValue> tryCastToCookieValue(Annotation value) {
        return Optional.empty();
    }

    @Override
    public final Optional<ModelAttribute> tryCastToModelAttribute(Annotation annotation) {
        return Optional.empty();
    }

    @Override
    public final Optional<SessionAttributes> tryCastToSessionAttributes(Annotation annotation) {
        return Optional.empty();
    }

    @Override
    public final Optional<PathVariable> tryCastToPathVariable(Annotation annotation) {
        return Optional.empty();
    }

    /**
     * Null, as is makeCleanTestContext below, so callers get no ApplicationContext and cannot tell
     * the two variants apart.
     */
    @Override
    public final ApplicationContext makeTestContext(Class<?> sourceClass) {
        return null;
    }
    @Override
    public final ApplicationContext makeCleanTestContext(Class<?> sourceClass) {
        return null;
    }

    @Override
    public final Optional<HttpStatus> httpStatusOfStatusCode(int statusCode) {
        return Optional.empty();
    }

    /**
     * Null for any response object, not an empty ReplayResults, so callers must check before
     * reading it.
     */
    @Override
    public final ReplayResults getReplayResultsFromControllerResponse(Object response) {
        return null;
    }

    @Override
    public final Optional<ValidationPattern> tryCastToPattern(Annotation annotation) {
        return Optional.empty();
    }

    /**
     * Null rather than a generated name, whatever the method or index, even for an index outside
     * the parameter list.
     */
    @Override
    public final String getVariableNameForParameter(Method method, int parameterIndex) {
        return null;
    }
}
