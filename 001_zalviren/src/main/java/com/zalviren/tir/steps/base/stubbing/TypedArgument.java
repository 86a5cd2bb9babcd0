package com.zalviren.tir.steps.base.stubbing;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

/** Matches any argument of the type. */
public final class TypedArgument implements ArgumentMatcher {
  public final TypeDescriptor2 type;

  public TypedArgument(TypeDescriptor2 type) {
    this.type = type;
  }

  @Override
  public final <T> T accept(ArgumentMatcherVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public final String toString() {
    return "any(" + this.type + ")";
  }
}
