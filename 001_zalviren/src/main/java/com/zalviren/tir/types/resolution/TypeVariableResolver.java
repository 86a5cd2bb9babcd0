package com.zalviren.tir.types.resolution;

import com.zalviren.tir.types.Bound;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Set;

/**
 * Gives the runtime bound that a type variable stands for.
 */
public abstract class TypeVariableResolver {

  /**
   * The bound of variable.
   *
   * @param visited the types already being resolved, so that a variable whose bound names it
   *     again is not followed for ever
   */
  public abstract Bound lookup(TypeVariable<?> variable, Set<Type> visited);
}
