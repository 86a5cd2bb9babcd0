package com.zalviren.tir.types.unification.terms;

import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.unification.InferenceVariable;

import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Term of a type variable, either declared in the program or made for inference.
 */
public class VariableTypeTerm extends TypeDescriptor2 {
  private final TypeVariable<?> variable;

  public VariableTypeTerm(TypeVariable<?> variable) {
    this.variable = variable;
  }

  /**
   * A term of a new inference variable, distinct from every other.
   */
  public static VariableTypeTerm fresh() {
    return new VariableTypeTerm(new InferenceVariable<>());
  }

  public final TypeVariable<?> getVariable() {
    return variable;
  }

  /**
   * The declared bounds of the variable other than Object, as terms (none for an unbounded or an
   * inference variable).
   */
  public final List<TypeDescriptor2> getBounds() {
    return Arrays.stream(variable.getBounds())
        .filter(bound -> !Object.class.equals(bound))
        .map(TypeDescriptor2::ofType)
        .collect(Collectors.toList());
  }

  @Override
  public final <T> T accept(TypeVisitor<T> visitor) {
    return visitor.visitVariableTypeTerm(this);
  }

  @Override
  public final Set<TypeVariable<?>> getVariables() {
    return new LinkedHashSet<>(Collections.singleton(variable));
  }

  @Override
  public final Optional<TypeVariable<?>> asTypeVariable() {
    return Optional.of(variable);
  }

  @Override
  public TypeDescriptor2[] getTypeArguments() {
    return new TypeDescriptor2[0];
  }

  @Override
  public boolean isParameterized() {
    return false;
  }

  /**
   * What the declared bounds of the variable tell of a value (nothing for an inference variable).
   */
  @Override
  public Bound toRuntimeType() {
    return Bound.UNBOUNDED.resolveType(variable);
  }

  @Override
  public final TypeDescriptor2 substitute(UnaryOperator<TypeDescriptor2> sub) {
    // A variable has no parts; replacing the variable itself is the substitution's work.
    return this;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VariableTypeTerm && ((VariableTypeTerm) o).variable.equals(variable);
  }

  @Override
  public int hashCode() {
    return variable.hashCode();
  }

  @Override
  public String toString() {
    return variable.getName();
  }
}
