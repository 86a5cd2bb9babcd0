package com.zalviren.cover.commons.dependency;

/**
 * Where a dependency is needed: by the project's own code, or only by its tests.
 */
public enum DependencyScope {
  PRODUCTION,
  TEST
}
