package com.zalviren.tir.types.unification.terms;

import java.util.Optional;

/**
 * A type term of the test model: a type that values in a test have, whose raw class may not be
 * known (a type variable, for instance).
 */
public abstract class TypeDescriptor2 {

  /**
   * The raw class of this type, when it is known.
   */
  public abstract Optional<Class<?>> getOptionalRawClass();
}
