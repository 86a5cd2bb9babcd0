package com.zalviren.cover.commons.dependency.detector;

import com.vdurmont.semver4j.Semver;

/**
 * Template for resolving one or more dependency names to a version, where the exact behaviour is
 * hidden in an implementation.
 */
public interface VersionDetector {

  String getName();

  boolean isPresent(ClassLoader loader);

  /**
   * Returns the version as seen through the given loader. Call isPresent first.
   */
  Semver getVersion(ClassLoader loader);

  /**
   * Forgets what an earlier lookup found, after a lookup failed; the detectors here keep nothing
   * between lookups.
   */
  default void reset() {
  }
}
