package com.zalviren.cover.sandbox.execution;

import java.util.Locale;

/**
 * An extra permission that a {@link UserCodeExecutionPolicy} can grant to a class or package of
 * user code, beyond what the policy's flags allow.
 */
public enum UserCodeExecutionPermission {
  /**
   * Access to the {@code sun.misc} package while Unsafe is otherwise denied.
   */
  ACCESS_SUN_MISC;

  /**
   * Reads a permission as written in a rules file, in any case, with {@code -} or {@code _}
   * between words, e.g. {@code access-sun-misc}.
   *
   * @throws IllegalArgumentException for a name that is no permission
   */
  public static UserCodeExecutionPermission parse(String name) {
    return valueOf(name.trim().replace('-', '_').toUpperCase(Locale.ROOT));
  }
}
