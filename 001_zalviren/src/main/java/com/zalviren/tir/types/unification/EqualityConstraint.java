package com.zalviren.tir.types.unification;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

/**
 * A constraint for the {@link Unifier}: the two terms are equal.
 */
public class EqualityConstraint extends TypeConstraint {
  public EqualityConstraint(TypeDescriptor2 left, TypeDescriptor2 right) {
    super(left, right, true);
  }
}
