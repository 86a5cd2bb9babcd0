package com.zalviren.assertion.generator.types;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

/**
 * Turns a reflected type into one a value can be looked up by: a type variable or wildcard stands
 * for its first upper bound, e.g. {@code T extends Repository<Owner>} becomes
 * {@code Repository<Owner>}; other types are kept.
 */
public final class TypeNormalizer {

  private TypeNormalizer() {}

  /**
   * @param type a reflected type, e.g. a constructor's generic parameter type
   * @return the type itself, or for a variable or wildcard its first upper bound, normalized
   */
  public static Type normalize(Type type) {
    if (type instanceof TypeVariable<?>) {
      // Every type variable has at least one bound; an unbounded one has Object.
      return normalize(((TypeVariable<?>) type).getBounds()[0]);
    }
    if (type instanceof WildcardType) {
      return normalize(((WildcardType) type).getUpperBounds()[0]);
    }
    return type;
  }
}
