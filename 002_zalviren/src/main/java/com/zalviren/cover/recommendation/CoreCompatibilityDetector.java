/*
 * Computes the spring-core recommendation from the detected spring-core version, the selected Java
 * version and the build system, and stores one value or one error in RECOMMENDED_SPRING_CORE.
 * verify handles the cases in a fixed order. A core detection error is passed on. A missing core
 * is reported as missing when other Spring modules were seen. Versions at or above the unsupported
 * limit are rejected. Any other version is checked against the minimum for the Java version.
 * FactResults later reads these outcomes for the dependent recommenders.
 */
package com.zalviren.cover.recommendation;

import com.zalviren.cover.commons.VisibleForTesting;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.message.environment.DependencyIncompatibleWithJavaMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.environment.UnsupportedDependencyMessage;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.setup.DependencyType;
import com.zalviren.cover.setup.SpringCompatibility;
import com.zalviren.cover.utils.Configuration2;
import com.zalviren.dependency.build.BuildSystem;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;

public final class CoreCompatibilityDetector extends RecommendationBase {

  /**
   * The detected web, security-web, boot, boot-test and test facts are required because verify's
   * missing-core branch checks them. The Java version and build system are read with an unchecked
   * get(), so they must hold values.
   */
  public CoreCompatibilityDetector() {
    super(
        builder()
            .provides(ConfigKeys.RECOMMENDED_SPRING_CORE)
            .requires(
                ConfigKeys.DETECTED_SPRING_CORE,
                ConfigKeys.DETECTED_SPRING_WEB,
                ConfigKeys.DETECTED_SPRING_SECURITY_WEB,
                ConfigKeys.DETECTED_SPRING_BOOT,
                ConfigKeys.DETECTED_SPRING_BOOT_TEST,
                ConfigKeys.DETECTED_SPRING_TEST)
            .providesValue(ConfigKeys.SELECTED_JAVA_VERSION, ConfigKeys.SELECTED_BUILD_SYSTEM_NAME));
  }

  /**
   * The three ranges are tried in order. A Java version in none of them, such as one above 19,
   * falls back to springCoreRecommendedVersion rather than to a minimum.
   */
  @VisibleForTesting
  private static Semver selectVersionForJava(final JavaVersion version) {
    if (version.isBetween("8", "10")) {
      return Configuration2.springCoreMinimumVersionForJdk8;
    }
    if (version.isBetween("11", "16")) {
      return Configuration2.springCoreMinimumVersionForJdk11;
    }
    if (version.isBetween("17", "19")) {
      return Configuration2.springCoreMinimumVersionForJdk17;
    }
    return Configuration2.springCoreRecommendedVersion;
  }

  /**
   * Gives the Gradle flag passed into each message built in verify. It is true only when the
   * selected build system equals BuildSystem.GRADLE.
   */
  private static boolean isGradle(final FactStore store) {
    return ConfigKeys.SELECTED_BUILD_SYSTEM_NAME
        .getValue(store)
        .get()
        .equals(BuildSystem.GRADLE);
  }

  @Override
  protected final void verify(final FactStore store, final RecommendationSink sink) {
    // If core detection failed outright, its own error is copied, so the root cause is reported
    // instead of a derived one.
    if (store.allHaveErrors(ConfigKeys.DETECTED_SPRING_CORE)) {
      ConfigKeys.RECOMMENDED_SPRING_CORE.setError(
          store, ConfigKeys.DETECTED_SPRING_CORE.getError(store).get());
      return;
    }

    // Read before the missing-core branch because that branch needs it to pick the suggested core
    // version.
    final JavaVersion javaVersion = ConfigKeys.SELECTED_JAVA_VERSION.getValue(store).get();

    // Core has no value here. If any other Spring module was detected, core is reported missing,
    // with a version suited to the Java version. Otherwise a plain not-detected error is set,
    // which FactResults.isCoreUsable treats as unusable.
    if (!store.allHaveValues(ConfigKeys.DETECTED_SPRING_CORE)) {
      if (store.anyHaveValue(
          ConfigKeys.DETECTED_SPRING_WEB,
          ConfigKeys.DETECTED_SPRING_SECURITY_WEB,
          ConfigKeys.DETECTED_SPRING_BOOT,
          ConfigKeys.DETECTED_SPRING_BOOT_TEST,
          ConfigKeys.DETECTED_SPRING_TEST)) {
        ConfigKeys.RECOMMENDED_SPRING_CORE.setError(
            store,
            new BaseException(
                new MissingDependencyMessage(
                    isGradle(store),
                    Collections.singletonList(
                        DependencyType.CORE.createDependency(selectVersionForJava(javaVersion))))));
        return;
      }
      ConfigKeys.RECOMMENDED_SPRING_CORE.setError(
          store, new BaseException(new FactNotDetectedMessage()));
      return;
    }

    final Semver detectedCoreVersion = ConfigKeys.DETECTED_SPRING_CORE.getValue(store).get();

    // Versions at or above the limit get an UnsupportedDependencyMessage that suggests
    // SpringCompatibility.latestCoreVersion(). RecommendedFactsReporter reports this message kind
    // as a warning, not an error.
    if (detectedCoreVersion.isGreaterThanOrEqualTo(
        Configuration2.springCoreNotSupportedAboveVersion)) {
      ConfigKeys.RECOMMENDED_SPRING_CORE.setError(
          store,
          new BaseException(
              new UnsupportedDependencyMessage(
                  isGradle(store),
                  DependencyType.CORE.createDependency(detectedCoreVersion),
                  DependencyType.CORE.createDependency(SpringCompatibility.latestCoreVersion()),
                  detectedCoreVersion.getValue())));
      return;
    }

    // This version has to be supported by the current java version.
    final Semver recommendedVersion =
        FactResults.clampVersion(
            detectedCoreVersion,
            selectVersionForJava(javaVersion),
            Configuration2.springCoreRecommendedVersion);

    // clampVersion returns the detected version unchanged unless it is below the Java minimum, so
    // equality means it is accepted. For example, detected 5.0.0 with minimum 5.3.0 and
    // recommended 6.0.0 yields 6.0.0, which differs, so a Java-incompatibility error suggests
    // 6.0.0.
    if (recommendedVersion.equals(detectedCoreVersion)) {
      ConfigKeys.RECOMMENDED_SPRING_CORE.setValue(
          store, DependencyType.CORE.createDependency(detectedCoreVersion));
    } else {
      ConfigKeys.RECOMMENDED_SPRING_CORE.setError(
          store,
          new BaseException(
              new DependencyIncompatibleWithJavaMessage(
                  DependencyType.CORE.createDependency(detectedCoreVersion),
                  DependencyType.CORE.createDependency(recommendedVersion),
                  javaVersion.toString(),
                  isGradle(store))));
    }
  }
}
