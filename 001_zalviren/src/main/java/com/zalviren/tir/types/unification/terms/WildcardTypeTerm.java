package com.zalviren.tir.types.unification.terms;

import com.zalviren.tir.types.Bound;

import java.lang.reflect.TypeVariable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Term of a wildcard argument: an optional upper bound (<code>? extends X</code>) and further
 * bounds that a value of the wildcard may take (<code>? super X</code>, or the bounds of the type
 * parameter it stands for).
 */
public class WildcardTypeTerm extends TypeDescriptor2 {
  private final @Nullable TypeDescriptor2 upperBound;
  private final List<TypeDescriptor2> bounds;

  public WildcardTypeTerm(@Nullable TypeDescriptor2 upperBound, List<TypeDescriptor2> bounds) {
    this.upperBound = upperBound;
    this.bounds = bounds;
  }

  public static WildcardTypeTerm of(List<TypeDescriptor2> bounds) {
    return new WildcardTypeTerm(null, bounds);
  }

  public final Optional<TypeDescriptor2> getUpperBound() {
    return Optional.ofNullable(upperBound);
  }

  public final List<TypeDescriptor2> getBounds() {
    return bounds;
  }

  @Override
  public final <T> T accept(TypeVisitor<T> visitor) {
    return visitor.visitWildcardTypeTerm(this);
  }

  @Override
  public final Set<TypeVariable<?>> getVariables() {
    Set<TypeVariable<?>> variables = new LinkedHashSet<>();
    if (upperBound != null) {
      variables.addAll(upperBound.getVariables());
    }
    bounds.forEach(bound -> variables.addAll(bound.getVariables()));
    return variables;
  }

  @Override
  public TypeDescriptor2[] getTypeArguments() {
    return new TypeDescriptor2[0];
  }

  @Override
  public boolean isParameterized() {
    return false;
  }

  @Override
  public Bound toRuntimeType() {
    return upperBound == null ? Bound.UNBOUNDED : upperBound.toRuntimeType();
  }

  @Override
  public final TypeDescriptor2 substitute(UnaryOperator<TypeDescriptor2> sub) {
    return new WildcardTypeTerm(upperBound == null ? null : sub.apply(upperBound),
        bounds.stream().map(sub).collect(Collectors.toList()));
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof WildcardTypeTerm)) {
      return false;
    }
    WildcardTypeTerm other = (WildcardTypeTerm) o;
    return Objects.equals(upperBound, other.upperBound) && bounds.equals(other.bounds);
  }

  @Override
  public int hashCode() {
    return Objects.hash(upperBound, bounds);
  }

  @Override
  public String toString() {
    return upperBound == null ? "?" : "? extends " + upperBound;
  }
}
