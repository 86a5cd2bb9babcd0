package com.zalviren.dependency.build;

import com.zalviren.cover.logging.LogConfig;
import com.zalviren.dependency.result.BuildResult;
import com.vdurmont.semver4j.Semver;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * This class provides a representation of a dependency acquired via a build file, such as a Maven pom.xml or Gradle build.gradle.
 */
public abstract class BuildDependency {
  static {
    // Runs once when the class loads, so the logger is configured before any subclass is used.
    LogConfig.getLoggerFor(BuildDependency.class);
  }

  /**
   * A zero duration, for when no waiting is wanted.
   */
  public static final Duration NO_WAIT = Duration.ZERO;

  /**
   * Private and set only here, so resolve always asks doResolve not to update snapshots.
   */
  private boolean allowUpdate = false;

  public abstract BuildSystem getType();

  /**
   * 'toString()' gives a formatted description of a build-system.
   */
  @Override
  public String toString() {
    Optional<Semver> version = getVersion();
    // A present version is appended after a single space; otherwise only the build system's
    // display name is shown.
    return getType().toString() + version.map(semver -> " " + semver.getValue()).orElse("");
  }

  public abstract Optional<Semver> getVersion();

  /**
   * That is, is there a file on the local system referencing the build dependency.
   * @return True if the @BuildDependency is locally accessible.
   */
  public boolean isLocal() { return false; }

  /**
   * Resolves the full {@link BuildResult} for a dependency, running in a given working directory.
   *
   * @param interrupt  The time after which this task is given up.
   * @param environment     The environment to pass to the task.
   * @param workingDir The working directory in which to resolve.
   */
  public final BuildResult resolve(
      final Duration interrupt, final Map<String, String> environment, final String workingDir) {
    // Always resolves without the system Maven binary and with the snapshot-update setting of this
    // instance.
    return doResolve(interrupt, environment, workingDir, allowUpdate, false);
  }

  /**
   * Perform the actual resolve of a build system.
   *
   * @param interrupt        The interrupt specifying when we give up.
   * @param environment           The environment to set variables on.
   * @param workingDirectory Our current working directory
   * @param updateSnapshots Whether we should update SNAPSHOT dependencies.
   * @param useSystemMaven Whether we should use the system maven binary.
   */
  protected abstract BuildResult doResolve(
      final Duration interrupt,
      final Map<String, String> environment,
      @Nullable final String workingDirectory,
      boolean updateSnapshots,
      boolean useSystemMaven);

  /**
   * Fetches the path the build dependency resolves to.
   */
  public abstract Path getPath();

  public abstract void invalidate();

  public abstract boolean isInstalled();

  /**
   * If a local file exists referencing this {@link BuildDependency}, then it is the Path to this
   * local file.
   *
   * @return If available, the Path to the File referencing this dependency.
   */
  @Nullable
  public abstract Path getCachedPath();

  /**
   * Formats a single artifact, coordinated by group and artifact.
   *
   * @param group    The group for the specific dependency.
   * @param artifact The artifact for the specific dependency.
   * @return The formatted artifact.
   */
  public abstract String format(final String group, final String artifact);
}
