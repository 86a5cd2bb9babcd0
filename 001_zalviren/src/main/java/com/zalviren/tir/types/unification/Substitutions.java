package com.zalviren.tir.types.unification;

import com.zalviren.tir.types.term.Substitution;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.lang.reflect.TypeVariable;

/**
 * Substitutions made from declarations.
 */
public final class Substitutions {
  private Substitutions() {}

  /**
   * The substitution of each type parameter of cls by the argument at the same position.
   */
  public static Substitution substitutionFor(Class<?> cls, TypeDescriptor2[] arguments) {
    TypeVariable<?>[] parameters = cls.getTypeParameters();
    Substitution substitution = new Substitution();
    for (int i = 0; i < parameters.length && i < arguments.length; i++) {
      substitution.put(parameters[i], arguments[i]);
    }
    return substitution;
  }
}
