package com.zalviren.tir.unification;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.VariableTypeTerm;

import java.lang.reflect.TypeVariable;
import java.util.Objects;

/**
 * A constraint of unification between two type terms: either they are equal, or the left one is
 * a subtype of the right one.
 */
public final class Constraint {
  public final TypeDescriptor2 left;
  public final TypeDescriptor2 right;
  public final boolean equality;

  public Constraint(TypeDescriptor2 left, TypeDescriptor2 right, boolean equality) {
    this.left = left;
    this.right = right;
    this.equality = equality;
  }

  /** Starts a constraint whose left side is the term of variable. */
  public static Builder forVariable(TypeVariable<?> variable) {
    return new Builder(new VariableTypeTerm(variable));
  }

  /** Starts a constraint whose left side is term. */
  public static Builder forTerm(TypeDescriptor2 term) {
    return new Builder(term);
  }

  /** The left side of a constraint, waiting for its relation and right side. */
  public static final class Builder {
    private final TypeDescriptor2 left;

    public Builder(TypeDescriptor2 left) {
      this.left = left;
    }

    public Constraint isEqualTo(TypeDescriptor2 right) {
      return new Constraint(left, right, true);
    }

    public Constraint isSubtypeOf(TypeDescriptor2 right) {
      return new Constraint(left, right, false);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Constraint)) {
      return false;
    }
    Constraint other = (Constraint) o;
    return equality == other.equality && left.equals(other.left) && right.equals(other.right);
  }

  @Override
  public int hashCode() {
    return Objects.hash(left, right, equality);
  }

  @Override
  public String toString() {
    return left + (equality ? " = " : " <: ") + right;
  }
}
