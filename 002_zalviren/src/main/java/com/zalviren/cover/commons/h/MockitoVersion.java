/*
 * Maps a Mockito semantic version to the highest enum range whose lower bound it meets, falling
 * back to MOCKITO_VERSION_UNSUPPORTED when it is below every bound.
 */
package com.zalviren.cover.commons.h;

import com.zalviren.cover.utils.Configuration2;
import com.vdurmont.semver4j.Semver;

/**
 * Mockito version ranges
 */
public enum MockitoVersion {
  MOCKITO_VERSION_UNSUPPORTED,
  MOCKITO_1_9_5,
  MOCKITO_1_10_0,
  MOCKITO_2_1_0,
  MOCKITO_2_22_0,
  MOCKITO_3_0_0,
  MOCKITO_4_0_0,
  MOCKITO_4_1_0;

  // Default Mockito version
  public static final MockitoVersion DEFAULT = MOCKITO_3_0_0;

  public static MockitoVersion of(Semver version) {
    // Checks run from the highest bound down and the first match returns, so 4.2.0 returns
    // MOCKITO_4_0_0 unless it also meets the JDK 17 minimum from Configuration2.
    if (version.isGreaterThanOrEqualTo(Configuration2.mockitoMinimumVersionForJdk17)) {
      return MOCKITO_4_1_0;
    }
    if (version.isGreaterThanOrEqualTo(new Semver("4.0.0", Semver.SemverType.LOOSE))) {
      return MOCKITO_4_0_0;
    }
    if (version.isGreaterThanOrEqualTo(new Semver("3.0.0", Semver.SemverType.LOOSE))) {
      return MOCKITO_3_0_0;
    }
    if (version.isGreaterThanOrEqualTo(Configuration2.mockitoMinimumVersionForJdk11)) {
      return MOCKITO_2_22_0;
    }
    if (version.isGreaterThanOrEqualTo(new Semver("2.1.0", Semver.SemverType.LOOSE))) {
      return MOCKITO_2_1_0;
    }
    if (version.isGreaterThanOrEqualTo(new Semver("1.10.0", Semver.SemverType.LOOSE))) {
      return MOCKITO_1_10_0;
    }
    if (version.isGreaterThanOrEqualTo(Configuration2.mockitoMinimumVersionForJdk8)) {
      return MOCKITO_1_9_5;
    }
    return MOCKITO_VERSION_UNSUPPORTED;
  }
}
