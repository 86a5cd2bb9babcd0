package com.zalviren.cover.commons.dependency.check;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.logging.LogConfig;
import com.vdurmont.semver4j.Semver;
import org.slf4j.Logger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;

/**
 * Finds one dependency of the project on its class path, giving the dependency with the version
 * found there.
 */
public abstract class DependencyCheck {

  private static final Logger LOG = LogConfig.getLoggerFor(DependencyCheck.class);

  private final Dependency dependency;

  /** The dependency's name, coordinates and scope; its version is replaced by the one found. */
  protected DependencyCheck(final Dependency dependency) {
    this.dependency = dependency;
  }

  /** The display name of the dependency, e.g. "JUnit". */
  public final String getName() {
    return dependency.getName();
  }

  /** The key of the dependency in a map of library names to versions: its artifact id. */
  public final String getLibraryKey() {
    return dependency.getArtifactId();
  }

  /**
   * The version of the dependency as seen through the given loader.
   *
   * @throws UnresolvedDependencyException when the dependency or its version is not found
   */
  public abstract Semver resolveVersion(ClassLoader loader);

  /**
   * The dependency as found on the class path, with the version found there.
   *
   * @throws UnresolvedDependencyException when the dependency or its version is not found
   */
  public final Dependency check(final Classpath classpath) {
    // Only the class path's own entries are searched, never the classes of this program.
    try (URLClassLoader loader = new URLClassLoader(classpath.toUrls(), null)) {
      return dependency.withVersion(resolveVersion(loader));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Logs that the dependency was not found, for a caller that goes on without it. */
  public void reportUnresolved() {
    LOG.debug("{} was not found on the class path", getName());
  }
}
