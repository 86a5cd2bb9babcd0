package com.zalviren.cover.commons.reflect;

import java.lang.reflect.Modifier;

/**
 * The modifier bits of a class or method as {@link java.lang.reflect.Modifier} defines them, e.g.
 * public static final is 0x1 | 0x8 | 0x10 = 0x19.
 */
public final class ModifierSet {

  /** No modifiers at all, for an element without a modifier list. */
  public static final ModifierSet EMPTY = new ModifierSet(0);

  /**
   * The modifiers the JVM reports for arrays and primitive types (public final abstract, as
   * {@link Class#getModifiers()} gives for {@code int.class}).
   */
  public static final ModifierSet BUILT_IN =
      new ModifierSet(Modifier.PUBLIC | Modifier.FINAL | Modifier.ABSTRACT);

  /** The raw bit flags. */
  public final int flags;

  public ModifierSet(int flags) {
    this.flags = flags;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ModifierSet && ((ModifierSet) o).flags == flags;
  }

  @Override
  public int hashCode() {
    return flags;
  }

  @Override
  public String toString() {
    return Modifier.toString(flags);
  }
}
