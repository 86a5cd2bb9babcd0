package com.zalviren.tir.types.term;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.VariableTypeTerm;

import java.lang.reflect.TypeVariable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * A mapping from type variables to type terms, applied to a term by replacing each mapped
 * variable that occurs in it. Each variable is replaced once: its image is not substituted again,
 * so a class term may map its own variables to themselves and a variable may occur in its own
 * image (E to Enum&lt;E&gt;).
 */
public final class Substitution implements UnaryOperator<TypeDescriptor2> {
  private final Map<TypeVariable<?>, TypeDescriptor2> mappings = new LinkedHashMap<>();

  /**
   * The substitution of variable by term (one mapping has no cycle).
   */
  public static Substitution of(TypeVariable<?> variable, TypeDescriptor2 term) {
    Substitution substitution = new Substitution();
    substitution.put(variable, term);
    return substitution;
  }

  /**
   * The substitution of each variable by the term at the same position. The variables are
   * replaced at once, each by its own term, so mappings that name each other (K to V and V to K)
   * form no cycle.
   *
   * @throws TypeSubstitutionCycleException never for such a simultaneous substitution; kept for
   *     the callers that handle it
   */
  public static Substitution of(TypeVariable<?>[] variables, TypeDescriptor2[] terms)
      throws TypeSubstitutionCycleException {
    if (variables.length != terms.length) {
      throw new IllegalArgumentException(
          variables.length + " variables but " + terms.length + " terms");
    }
    Substitution substitution = new Substitution();
    for (int i = 0; i < variables.length; i++) {
      substitution.put(variables[i], terms[i]);
    }
    return substitution;
  }

  public void put(TypeVariable<?> variable, TypeDescriptor2 term) {
    mappings.put(variable, term);
  }

  /**
   * Adds the mappings of other; they replace mappings of the same variables.
   */
  public void putAll(Substitution other) {
    mappings.putAll(other.mappings);
  }

  public Map<TypeVariable<?>, TypeDescriptor2> getMapping() {
    return Collections.unmodifiableMap(mappings);
  }

  @Override
  public TypeDescriptor2 apply(TypeDescriptor2 term) {
    if (term instanceof VariableTypeTerm) {
      TypeDescriptor2 image = mappings.get(((VariableTypeTerm) term).getVariable());
      return image == null ? term : image;
    }
    return term.substitute(this);
  }

  @Override
  public String toString() {
    return mappings.toString();
  }
}
