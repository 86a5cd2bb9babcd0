package com.zalviren.cover.commons.dependency.check;

import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.vdurmont.semver4j.Semver;

/**
 * Finds Hamcrest 1 (hamcrest-core) on the class path. Hamcrest 2 holds the same core classes, so a
 * version of 2 or above counts as not found here.
 */
public class Hamcrest1DependencyCheck extends ClasspathDependencyCheck {

  public Hamcrest1DependencyCheck() {
    super(CommonsDefaults.HAMCREST1_DEPENDENCY_TO_DETECT, "org/hamcrest/CoreMatchers.class",
        "Implementation-Version", "Bundle-Version");
  }

  @Override
  public Semver resolveVersion(final ClassLoader loader) {
    Semver version = super.resolveVersion(loader);
    if (version.getMajor() != null && version.getMajor() >= 2) {
      throw new UnresolvedDependencyException(getName(),
          new IllegalStateException("found Hamcrest " + version));
    }
    return version;
  }
}
