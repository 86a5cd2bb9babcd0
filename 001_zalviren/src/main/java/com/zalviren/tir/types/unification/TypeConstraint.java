package com.zalviren.tir.types.unification;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.unification.Constraint;

/**
 * A constraint for the {@link Unifier}: the left term is a subtype of the right term.
 */
public class TypeConstraint {
  private final TypeDescriptor2 left;
  private final TypeDescriptor2 right;
  private final boolean equality;

  public TypeConstraint(TypeDescriptor2 left, TypeDescriptor2 right) {
    this(left, right, false);
  }

  protected TypeConstraint(TypeDescriptor2 left, TypeDescriptor2 right, boolean equality) {
    this.left = left;
    this.right = right;
    this.equality = equality;
  }

  /** The constraint in the form the unification works on. */
  final Constraint toConstraint() {
    return new Constraint(left, right, equality);
  }

  @Override
  public String toString() {
    return toConstraint().toString();
  }
}
