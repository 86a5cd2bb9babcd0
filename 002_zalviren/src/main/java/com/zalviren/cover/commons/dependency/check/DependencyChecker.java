package com.zalviren.cover.commons.dependency.check;

import com.zalviren.cover.commons.configuration.CommonsDefaults;

/**
 * The checks for the dependencies that the environment checks look for by name.
 */
public class DependencyChecker {

  /** Mockito (mockito-core), found by its Mockito class and the version in its jar's manifest. */
  public static DependencyCheck mockitoCheck() {
    return new ClasspathDependencyCheck(CommonsDefaults.MOCKITO_RECOMMENDED_DEPENDENCY,
        "org/mockito/Mockito.class", "Implementation-Version", "Bundle-Version");
  }
}
