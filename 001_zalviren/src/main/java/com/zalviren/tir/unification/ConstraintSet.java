package com.zalviren.tir.unification;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.tir.types.term.RawTypeTerm;
import com.zalviren.tir.types.term.Substitution;
import com.zalviren.tir.types.unification.terms.BindingException;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.VariableTypeTerm;
import com.zalviren.tir.types.unification.terms.WildcardTypeTerm;
import com.zalviren.tir.unification.Unifier.UnificationException;

import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;


/**
 * The state of one unification step: the variables bound so far (mappings) and the constraints
 * still to solve. Binding a variable puts its image in place of it everywhere.
 */
public final class ConstraintSet {
  private final List<Pair<TypeVariable<?>, TypeDescriptor2>> mappings;
  private final List<Constraint> constraints;

  private ConstraintSet(List<Pair<TypeVariable<?>, TypeDescriptor2>> mappings,
      List<Constraint> constraints) {
    this.mappings = new ArrayList<>(mappings);
    this.constraints = new ArrayList<>(constraints);
  }

  public static ConstraintSet of(List<Pair<TypeVariable<?>, TypeDescriptor2>> mappings,
      List<Constraint> constraints) {
    return new ConstraintSet(mappings, constraints);
  }

  public List<Constraint> constraints() {
    return new ArrayList<>(constraints);
  }

  public List<Pair<TypeVariable<?>, TypeDescriptor2>> mappings() {
    return new ArrayList<>(mappings);
  }

  /**
   * Binds the variables that equalities fix, drops the constraints that hold trivially, and
   * checks the ground ones that can't be reduced further.
   *
   * @throws UnificationException if a variable would have to contain itself, or a ground
   *     constraint fails
   */
  public void propagate() throws UnificationException {
    boolean changed = true;
    while (changed) {
      changed = false;
      for (Constraint c : new ArrayList<>(constraints)) {
        if (c.left.equals(c.right)) {
          constraints.remove(c);
          continue;
        }
        if (c.equality
            && (c.left instanceof WildcardTypeTerm) != (c.right instanceof WildcardTypeTerm)) {
          // An argument matched with ? extends U lies below U.
          WildcardTypeTerm wildcard =
              (WildcardTypeTerm) (c.left instanceof WildcardTypeTerm ? c.left : c.right);
          TypeDescriptor2 other = wildcard == c.left ? c.right : c.left;
          if (wildcard.getUpperBound().isPresent()) {
            constraints.set(constraints.indexOf(c),
                new Constraint(other, wildcard.getUpperBound().get(), false));
            changed = true;
            break;
          }
        }
        if (c.equality) {
          Optional<TypeVariable<?>> variable = c.left.asTypeVariable();
          TypeDescriptor2 image = c.right;
          if (!variable.isPresent()) {
            variable = c.right.asTypeVariable();
            image = c.left;
          }
          if (variable.isPresent()) {
            if (image.getVariables().contains(variable.get())) {
              throw new UnificationException(c.left, c.right);
            }
            constraints.remove(c);
            bindVariable(variable.get(), image);
            changed = true;
            break;
          }
        }
        if (TypeTerms.isGround(c.left) && TypeTerms.isGround(c.right)
            && (!c.right.isParameterized() || (c.equality && !c.left.isParameterized()))) {
          if (!holds(c)) {
            throw new UnificationException(c.left, c.right);
          }
          constraints.remove(c);
        }
      }
    }
  }

  private static boolean holds(Constraint c) {
    if (c.left instanceof WildcardTypeTerm || c.right instanceof WildcardTypeTerm) {
      return true;
    }
    return c.equality
        ? c.left.equals(c.right)
        : com.zalviren.tir.types.TypeTerms.isAssignable(c.left, c.right);
  }

  private void bindVariable(TypeVariable<?> variable, TypeDescriptor2 image) {
    Substitution substitution = Substitution.of(variable, image);
    constraints.replaceAll(c ->
        new Constraint(substitution.apply(c.left), substitution.apply(c.right), c.equality));
    mappings.replaceAll(m -> Pair.of(m.first, substitution.apply(m.second)));
    mappings.add(Pair.of(variable, image));
  }

  /**
   * Adds the bounds that follow through a variable: from L &lt;: X and X &lt;: R follows
   * L &lt;: R.
   */
  public void saturate() {
    boolean changed = true;
    while (changed) {
      changed = false;
      for (Constraint below : new ArrayList<>(constraints)) {
        if (below.equality || !(below.right instanceof VariableTypeTerm)) {
          continue;
        }
        for (Constraint above : new ArrayList<>(constraints)) {
          if (above.equality || !above.left.equals(below.right)) {
            continue;
          }
          Constraint implied = new Constraint(below.left, above.right, false);
          if (!below.left.equals(above.right) && !constraints.contains(implied)) {
            constraints.add(implied);
            changed = true;
          }
        }
      }
    }
  }

  /**
   * Chooses type for variable: adds the equality. A choice that names the variable itself (the
   * bound Enum&lt;E&gt; of E) takes it raw there.
   */
  public void bind(TypeVariable<?> variable, TypeDescriptor2 type) {
    if (type.getVariables().contains(variable)) {
      type = Substitution.of(variable, RawTypeTerm.INSTANCE).apply(type);
    }
    constraints.add(new Constraint(new VariableTypeTerm(variable), type, true));
  }

  /** Drops the constraints left once no variable is to be chosen; they bind nothing. */
  public void prune() {
    constraints.clear();
  }

  /**
   * @throws BindingException if a variable is bound more than once
   */
  public void checkLeftHandSides() throws BindingException {
    Set<TypeVariable<?>> seen = new HashSet<>();
    for (Pair<TypeVariable<?>, TypeDescriptor2> mapping : mappings) {
      if (!seen.add(mapping.first)) {
        throw new BindingException("Variable " + mapping.first + " is bound more than once");
      }
    }
  }

  /**
   * The substitution of the bound variables by their images.
   *
   * @throws BindingException if an image still holds a bound variable
   */
  public Substitution toSubstitution() throws BindingException {
    Substitution substitution = new Substitution();
    for (Pair<TypeVariable<?>, TypeDescriptor2> mapping : mappings) {
      for (Pair<TypeVariable<?>, TypeDescriptor2> other : mappings) {
        if (other.second.getVariables().contains(mapping.first)) {
          throw new BindingException(
              "Bound variable " + mapping.first + " occurs in the image " + other.second);
        }
      }
      substitution.put(mapping.first, mapping.second);
    }
    return substitution;
  }

  @Override
  public String toString() {
    return "mappings " + mappings + ", constraints " + constraints;
  }
}
