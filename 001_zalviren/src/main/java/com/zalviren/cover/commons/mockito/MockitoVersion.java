/*
 * Maps a Mockito library version to the highest supported level it reaches, with some thresholds
 * taken from Configuration2.
 */
package com.zalviren.cover.commons.mockito;

import static com.vdurmont.semver4j.Semver.SemverType.LOOSE;

import com.zalviren.cover.utils.Configuration2;
import com.vdurmont.semver4j.Semver;

public enum MockitoVersion {
  MOCKITO_VERSION_UNSUPPORTED, MOCKITO_1_9_5, MOCKITO_1_10_0,
  MOCKITO_2_1_0, MOCKITO_2_22_0, MOCKITO_3_0_0, MOCKITO_4_0_0, MOCKITO_4_1_0;

  public final static MockitoVersion DEFAULT = MOCKITO_3_0_0;

  /**
   * Tests thresholds from highest to lowest and returns at the first one met, so the checks must
   * stay in descending order. For example, 3.4.0 gives MOCKITO_3_0_0 when it is below the JDK 17
   * minimum.
   */
  public static MockitoVersion of(Semver version) {
    if (version.isGreaterThanOrEqualTo(Configuration2.mockitoMinimumVersionForJdk17)) {
      return MOCKITO_4_1_0;
    }
    if (version.isGreaterThanOrEqualTo(new Semver("4.0.0", LOOSE))) {
      return MOCKITO_4_0_0;
    }
    if (version.isGreaterThanOrEqualTo(new Semver("3.0.0", LOOSE))) {
      return MOCKITO_3_0_0;
    }
    if (version.isGreaterThanOrEqualTo(Configuration2.mockitoMinimumVersionForJdk11)) {
      return MOCKITO_2_22_0;
    }
    if (version.isGreaterThanOrEqualTo(new Semver("2.1.0", LOOSE))) {
      return MOCKITO_2_1_0;
    }
    if (version.isGreaterThanOrEqualTo(new Semver("1.10.0", LOOSE))) {
      return MOCKITO_1_10_0;
    }
    if (version.isGreaterThanOrEqualTo(Configuration2.mockitoMinimumVersionForJdk8)) {
      return MOCKITO_1_9_5;
    }
    // Reached by any version below the JDK 8 minimum.
    return MOCKITO_VERSION_UNSUPPORTED;
  }
}
