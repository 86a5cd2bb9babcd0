/*
 * Refactoring that records one dependency and whether it applies to tests. Equality and hashing
 * use both fields, and describe fills the dependency-change message pattern with the dependency's
 * string form.
 */
package com.zalviren.cover.refactoring.model;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.messages.Messages2;

import java.text.MessageFormat;
import java.util.Objects;

/** A refactoring that involves changing a project dependency. */
public final class DependencyChange extends Refactoring {
  private final Dependency dependency;
  private final boolean test;

  public DependencyChange(Dependency dependency, boolean test) {
    this.dependency = dependency;
    this.test = test;
  }

  @Override
  public final String describe() {
    return MessageFormat.format(Messages2.DEPENDENCY_CHANGE, dependency.toString());
  }

  public final Dependency getDependency() {
    return dependency;
  }

  public final boolean isTest() {
    return test;
  }

  @Override
  public final boolean equals(final Object o) {
    if (this == o) {
      return true;
    }

    if (!(o instanceof DependencyChange)) {
      return false;
    }
    final DependencyChange other = (DependencyChange) o;
    return Objects.equals(dependency, other.dependency)
        && Objects.equals(test, other.test);
  }

  @Override
  public final int hashCode() {
    // Consistent with equals: the test flag adds 1, so one dependency as non-test and as test
    // hashes to h and h + 1.
    return this.dependency.hashCode() + (test ? 1 : 0);
  }
}
