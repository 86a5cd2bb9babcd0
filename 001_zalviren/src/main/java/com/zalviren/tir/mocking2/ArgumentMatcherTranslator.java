/*
 * Turns abstract argument matchers into matcher values produced by a MockitoProxy. An equality
 * matcher becomes an equality matcher on its value. A type matcher becomes a catch-all for arrays,
 * the typed any matcher for each of the eight primitive types, and otherwise an isA-or-null
 * matcher on the resolved raw class.
 */
package com.zalviren.tir.mocking2;

import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.tir.types.TypeTerms;

import java.util.Optional;

/**
 * Translate {@link ArgumentMatcher} into matchers, using the methods in
 * {@link MockitoProxy}.
 */
public class ArgumentMatcherTranslator
    implements ArgumentMatcherVisitor<Object, Object> {

  private final MockitoProxy proxy;

  public ArgumentMatcherTranslator(MockitoProxy proxy) {
    this.proxy = proxy;
  }

  @Override
  public final Object visitEquals(EqualsMatcher<Object> matcher) {
    return proxy.eq(matcher.value);
  }

  @Override
  public final Object visitType(TypeMatcher<Object> matcher) {
    // Array types are checked first and get a plain any matcher, so they never reach the raw class
    // lookup below.
    if (TypeTerms.isArrayType(matcher.type)) {
      return proxy.any();
    }
    if (matcher.type.equals(TypeTerms.intType)) {
      return proxy.anyInt();
    }
    if (matcher.type.equals(TypeTerms.longType)) {
      return proxy.anyLong();
    }
    if (matcher.type.equals(TypeTerms.shortType)) {
      return proxy.anyShort();
    }
    if (matcher.type.equals(TypeTerms.floatType)) {
      return proxy.anyFloat();
    }
    if (matcher.type.equals(TypeTerms.doubleType)) {
      return proxy.anyDouble();
    }
    if (matcher.type.equals(TypeTerms.booleanType)) {
      return proxy.anyBoolean();
    }
    if (matcher.type.equals(TypeTerms.byteType)) {
      return proxy.anyByte();
    }
    if (matcher.type.equals(TypeTerms.charType)) {
      return proxy.anyChar();
    }
    // Wildcards are resolved before the raw class is taken. The assert fires only when assertions
    // are enabled; otherwise an empty Optional makes get throw NoSuchElementException.
    Optional<Class<?>> javaType = TypeTerms.resolveWildcards(matcher.type).getOptionalRawClass();
    assert javaType.isPresent() : "Argument matchers work on concrete types, got " + javaType;

    // Matches either an instance of the type or null.
    return proxy.or(proxy.isA(javaType.get()), proxy.isNull());
  }
}
