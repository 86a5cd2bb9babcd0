package com.zalviren.tir.mocking2;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

/**
 * {@link ArgumentMatcher} that represents any argument of the given type
 * passed to the underlying method.
 */
public final class TypeMatcher<T> implements ArgumentMatcher<T> {
  /**
   * Array types match anything, primitives use typed matchers, and other types must resolve to a
   * Java class.
   */
  public final TypeDescriptor2 type;

  public TypeMatcher(TypeDescriptor2 type) {
    this.type = type;
  }

  @Override
  public final <U> U accept(ArgumentMatcherVisitor<T, U> v) {
    return v.visitType(this);
  }
}
