package com.zalviren.cover.commons.dependency.check;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.zalviren.cover.commons.reflect.Member;
import com.vdurmont.semver4j.Semver;

/**
 * A {@link DependencyCheck} that asks the dependency itself for its version: it calls a static
 * method of the dependency without arguments (e.g. JUnit 4's junit.runner.Version.id()) and reads
 * the text it returns.
 */
public class SimpleDependencyCheck extends DependencyCheck {

  private final Member versionMethod;

  public SimpleDependencyCheck(final String name, final String groupId, final String artifactId,
      final Member versionMethod, final DependencyScope scope) {
    super(new Dependency(name, groupId, artifactId, null, scope));
    this.versionMethod = versionMethod;
  }

  @Override
  public Semver resolveVersion(final ClassLoader loader) {
    try {
      Class<?> owner = Class.forName(versionMethod.getClassName(), false, loader);
      Object version = owner.getMethod(versionMethod.getMethodName()).invoke(null);
      return new Semver(String.valueOf(version), Semver.SemverType.LOOSE);
    } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
      throw new UnresolvedDependencyException(getName(), e);
    }
  }
}
