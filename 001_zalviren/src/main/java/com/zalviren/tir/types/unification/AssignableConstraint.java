package com.zalviren.tir.types.unification;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

/**
 * A constraint for the {@link Unifier}: a value of the left term can be assigned where the right
 * term is expected.
 */
public class AssignableConstraint extends TypeConstraint {
  public AssignableConstraint(TypeDescriptor2 left, TypeDescriptor2 right) {
    super(left, right);
  }
}
