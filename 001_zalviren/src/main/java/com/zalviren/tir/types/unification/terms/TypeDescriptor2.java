package com.zalviren.tir.types.unification.terms;

import com.zalviren.tir.types.Bound;

import java.lang.reflect.TypeVariable;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * A type term of the test model: a type that values in a test have, whose raw class may not be
 * known (a type variable, for instance).
 */
public abstract class TypeDescriptor2 {

  /**
   * The raw class of this type, when it is known.
   */
  public Optional<Class<?>> getOptionalRawClass() {
    return Optional.empty();
  }

  public abstract TypeDescriptor2[] getTypeArguments();

  public abstract boolean isParameterized();

  /**
   * The runtime bound that this term stands for.
   */
  public abstract Bound toRuntimeType();

  /**
   * A copy of this term with sub applied to its direct parts.
   */
  public abstract TypeDescriptor2 substitute(UnaryOperator<TypeDescriptor2> sub);

  /**
   * The wrapper term of a primitive term; other terms are returned as they are.
   */
  public TypeDescriptor2 getBoxedTerm() {
    return this;
  }

  /**
   * The primitive term of a wrapper term; other terms are returned as they are.
   */
  public TypeDescriptor2 getUnboxedTerm() {
    return this;
  }

  /**
   * Marks the end of building this term and returns it; a term keeps no state for it.
   */
  public TypeDescriptor2 sealTerm() {
    return this;
  }

  /**
   * The type variables that occur in this term, in the order they are met.
   */
  public Set<TypeVariable<?>> getVariables() {
    Set<TypeVariable<?>> variables = new LinkedHashSet<>();
    for (TypeDescriptor2 argument : getTypeArguments()) {
      variables.addAll(argument.getVariables());
    }
    return variables;
  }

  /**
   * The variable of a variable term, else empty.
   */
  public Optional<TypeVariable<?>> asTypeVariable() {
    return Optional.empty();
  }

  /**
   * Checks that this term is closed (holds no type variable).
   *
   * @throws IllegalStateException if a variable occurs in it
   */
  public void verify() {
    if (!getVariables().isEmpty()) {
      throw new IllegalStateException("Type term " + this + " is not closed: it holds " + getVariables());
    }
  }
}
