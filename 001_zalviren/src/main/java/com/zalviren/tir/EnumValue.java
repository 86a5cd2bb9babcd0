/*
 * Identifies an enum constant by its class and name. The name-based constructor defers the lookup
 * until getValue, which scans the class's constants and caches the match in value. Equality and
 * hashing use only class and name, so a resolved and an unresolved instance for the same constant
 * are equal.
 */
package com.zalviren.tir;

import java.util.Objects;

/**
 * Refers to an enum constant by its type and name, resolving the constant lazily.
 */
public final class EnumValue {

  private final Class<?> type;
  private final String name;
  private Enum<?> value;

  public EnumValue(String name, Class<?> type) {
    this.type = type;
    this.name = name;
    this.value = null;
  }

  public EnumValue(final Enum<?> value) {
    this.type = value.getClass();
    this.name = value.name();
    this.value = value;
  }

  public final String getName() {
    return name;
  }

  public final Enum<?> getValue() {
    if (value != null) {
      return value;
    }
    // getEnumConstants returns null when type is not an enum, and the loop then throws
    // NullPointerException; a name with no matching constant ends in the RuntimeException below.
    final Object[] enumConstants = type.getEnumConstants();
    for (final Object o : enumConstants) {
      final Enum<?> constant = (Enum<?>) o;
      if (constant.name().equals(name)) {
        value = constant;
        return value;
      }
    }
    throw new RuntimeException(
        "Enum value " + name + " doesn't exist on type " + type);
  }

  @Override
  public final String toString() {
    return type + "." + name;
  }

  @Override
  public final boolean equals(final Object o) {
    if (!(o instanceof EnumValue)) {
      return false;
    }
    return type.equals(((EnumValue) o).type) && name.equals(((EnumValue) o).name);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(type, name);
  }
}
