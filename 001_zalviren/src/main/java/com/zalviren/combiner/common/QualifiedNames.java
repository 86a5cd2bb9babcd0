package com.zalviren.combiner.common;

/**
 * Joins names into qualified names.
 */
public final class QualifiedNames {

  private QualifiedNames() {}

  /**
   * Joins a qualifier and a name with a dot; a null or empty qualifier gives the name alone. For
   * example, ("java.util", "Date") gives "java.util.Date". The same rule as
   * DateAssertionBuilder.joinWithDot.
   */
  public static String qualify(final String qualifier, final String name) {
    return qualifier == null || qualifier.isEmpty() ? name : qualifier + '.' + name;
  }
}
