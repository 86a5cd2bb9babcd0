package com.zalviren.tir.types.unification;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

/**
 * A constraint for the {@link Unifier}: the left term is a subtype of the right term.
 */
public class SubtypeConstraint extends TypeConstraint {
  public SubtypeConstraint(TypeDescriptor2 left, TypeDescriptor2 right) {
    super(left, right);
  }
}
