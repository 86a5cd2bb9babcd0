package com.zalviren.cover.mocking.rules;

import com.zalviren.cover.commons.adt.Decision;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.LinkedHashSet;
import java.util.Set;

public final class SpringFrameworkRule implements MockabilityRule {
  /**
   * Prefixes lack a trailing slash, so they also match sibling packages whose names merely begin
   * with them, e.g. org/springframework/database.
   */
  private final Set<String> excludedPrefixes = new LinkedHashSet<>();
  private final boolean skipNestedClasses;

  /**
   * Controls the mockability of Spring type whether mocking should go beyond the default
   * strictness.
   *
   * @param skipNestedClasses determines whether to allow mocking inner classes.
   */
  public SpringFrameworkRule(boolean skipNestedClasses) {
    this.skipNestedClasses = skipNestedClasses;

    // Types under these prefixes are never mocked.
    excludedPrefixes.add("org/springframework/amqp");
    excludedPrefixes.add("org/springframework/beans");
    excludedPrefixes.add("org/springframework/boot");
    excludedPrefixes.add("org/springframework/cloud");
    excludedPrefixes.add("org/springframework/data");
    excludedPrefixes.add("org/springframework/integration");
    excludedPrefixes.add("org/springframework/scheduling");
    excludedPrefixes.add("org/springframework/security");
    excludedPrefixes.add("org/springframework/test");
    excludedPrefixes.add("org/springframework/aop");
    excludedPrefixes.add("org/springframework/web/accept");
    excludedPrefixes.add("org/mybatis/spring");
  }

  @Override
  public final Decision decide(TypeDescriptor2 type) {
    Bound bound = type.toRuntimeType();
    final String internalName = bound.getInternalName();
    if (excludedPrefixes.stream().anyMatch(internalName::startsWith)) {
      return Decision.NO;
    }
    // Exclusions are checked first, and this check runs before the JDBC allowance, so a nested
    // class under jdbc/core still gets NO.
    if (skipNestedClasses && internalName.contains("$")) {
      return Decision.NO;
    }
    // Spring JDBC core and rowset types are mockable.
    if (internalName.startsWith("org/springframework/jdbc/core")
        || internalName.startsWith("org/springframework/jdbc/support/rowset")) {
      return Decision.YES;
    }
    return Decision.MAYBE;
  }
}
