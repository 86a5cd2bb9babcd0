package com.zalviren.cover.commons.dependency.check;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.zalviren.cover.commons.dependency.detector.ManifestVersionDetector;
import com.zalviren.cover.commons.dependency.detector.VersionDetectionException;
import com.vdurmont.semver4j.Semver;

/**
 * A {@link DependencyCheck} that finds a class of the dependency on the class path and reads the
 * version from the manifest of the jar that holds it.
 */
public class ClasspathDependencyCheck extends DependencyCheck {

  private final ManifestVersionDetector detector;

  /**
   * @param resourcePath a class file of the dependency, e.g. "org/mockito/Mockito.class"
   * @param manifestKeys the manifest attributes holding the version, tried in order
   */
  public ClasspathDependencyCheck(final Dependency dependency, final String resourcePath,
      final String... manifestKeys) {
    super(dependency);
    this.detector = new ManifestVersionDetector(dependency, resourcePath, manifestKeys);
  }

  public ClasspathDependencyCheck(final String name, final String groupId,
      final String artifactId, final DependencyScope scope, final String resourcePath,
      final String... manifestKeys) {
    this(new Dependency(name, groupId, artifactId, null, scope), resourcePath, manifestKeys);
  }

  @Override
  public Semver resolveVersion(final ClassLoader loader) {
    try {
      return detector.getVersion(loader);
    } catch (VersionDetectionException e) {
      throw new UnresolvedDependencyException(getName(), e);
    }
  }
}
