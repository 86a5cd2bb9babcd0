package com.zalviren.tir.types.unification;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.VariableTypeTerm;

/**
 * A constraint for the {@link Unifier}: the variable stands for the term, so the solution gives
 * the term's instance for it.
 */
public class VariableBinding extends TypeConstraint {
  public VariableBinding(VariableTypeTerm variable, TypeDescriptor2 term) {
    super(variable, term, true);
  }
}
