/*
 * Works out the recommended Spring Boot Test dependency and stores it, or the reason it cannot be
 * given, in RECOMMENDED_SPRING_BOOT_TEST; like the Spring Boot rule, it never uses the sink. It
 * runs only when the core and Boot facts are usable and the recommended Boot dependency is at
 * least springBootTestMinimumVersion; otherwise the result is a skipped-detection error. A missing
 * test dependency becomes a MissingDependencyMessage that names a version to add. A detected one
 * is checked against the recommended Boot version and then for compatibility.
 */
package com.zalviren.cover.recommendation;

import static com.zalviren.cover.setup.ConfigKeys.SELECTED_BUILD_SYSTEM_NAME;
import static com.zalviren.cover.setup.ConfigKeys.DETECTED_SPRING_BOOT_TEST;
import static com.zalviren.cover.setup.ConfigKeys.DETECTED_SPRING_CORE;
import static com.zalviren.cover.setup.ConfigKeys.RECOMMENDED_SPRING_BOOT;
import static com.zalviren.cover.setup.ConfigKeys.RECOMMENDED_SPRING_BOOT_TEST;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.environment.SpringCoreIncompatibleMessage;
import com.zalviren.cover.setup.DependencyType;
import com.zalviren.cover.utils.Configuration2;
import com.zalviren.dependency.build.BuildSystem;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class SpringBootTestRecommendation extends RecommendationBase {

  public SpringBootTestRecommendation() {
    super(builder()
        .provides(RECOMMENDED_SPRING_BOOT_TEST)
        .requires(DETECTED_SPRING_BOOT_TEST, RECOMMENDED_SPRING_BOOT, DETECTED_SPRING_CORE)
        .providesValue(SELECTED_BUILD_SYSTEM_NAME)
    );
  }

  /**
   * The suggested version is the higher of the Boot version passed in and
   * springBootTestRecommendedVersion; the Gradle flag comes from the selected build system, whose
   * get() relies on it holding a value.
   */
  private void reportMissingBootTestDependency(FactStore facts,
                                               Semver springBootRecommendedVersion) {
    RECOMMENDED_SPRING_BOOT_TEST.setError(facts, new BaseException(new MissingDependencyMessage(
            SELECTED_BUILD_SYSTEM_NAME.getValue(facts).get().equals(BuildSystem.GRADLE),
            Collections.singletonList(DependencyType.BOOT_TEST.createDependency(FactResults.maxVersion(
                springBootRecommendedVersion,
                Configuration2.springBootTestRecommendedVersion
              )))
        )));
  }

  @Override
  protected final void verify(FactStore facts, RecommendationSink recommendations) {
    if (!(FactResults.isCoreUsable(facts) && FactResults.isBootUsable(facts))) {
      RECOMMENDED_SPRING_BOOT_TEST.setError(facts, new BaseException(
          new FactDetectionSkippedMessage()));
      return;
    }

    Optional<Dependency> safeBootDependency = FactResults.recommendedBootDependency(facts);

    if (safeBootDependency.isPresent() && safeBootDependency.get()
        .getVersion().isGreaterThanOrEqualTo(Configuration2.springBootTestMinimumVersion)) {

      // Comes from the same recommendedBootDependency call as safeBootDependency; its version
      // feeds the missing-dependency suggestion and the clamp below.
      Optional<Dependency> safeBootTestDependency = FactResults.recommendedBootDependency(facts);
      if (facts.allHaveErrors(DETECTED_SPRING_BOOT_TEST)) {
        Optional<BaseMessage> errorMessage = DETECTED_SPRING_BOOT_TEST.getError(facts)
            .filter(throwable -> throwable instanceof BaseException)
            .map(throwable -> ((BaseException) throwable).getBaseMessage());

        // Only a FactNotDetectedMessage together with a recommended Boot dependency becomes a
        // missing-dependency report; an error that is not a BaseException, or any other message,
        // is copied through unchanged.
        if (!errorMessage.isPresent() || !(errorMessage.get() instanceof FactNotDetectedMessage)
            || !safeBootTestDependency.isPresent()) {
          RECOMMENDED_SPRING_BOOT_TEST.setError(facts,
              DETECTED_SPRING_BOOT_TEST.getError(facts).get());
          return;
        }
        reportMissingBootTestDependency(facts,
          safeBootTestDependency.get().getVersion());
        return;
      }
      // Having neither an error nor a value also means the test library was not found, so the same
      // missing-dependency report is made.
      if (!facts.allHaveValues(DETECTED_SPRING_BOOT_TEST)) {
        reportMissingBootTestDependency(facts,
          safeBootTestDependency.get().getVersion());
        return;
      }
      Semver springBootTestVersion = DETECTED_SPRING_BOOT_TEST.getValue(facts).get();
      if (safeBootTestDependency.isPresent()) {
        Semver clampedSpringBootRecommendedVersion = FactResults.clampVersion(springBootTestVersion,
            safeBootTestDependency.get().getVersion(),
            Configuration2.springBootRecommendedVersion);

        // Only a lower detected version is rejected here, unlike the Spring Boot rule, which
        // rejects any change made by the clamp; a higher version goes on to the compatibility
        // check.
        if (springBootTestVersion.isLowerThan(clampedSpringBootRecommendedVersion)) {
          RECOMMENDED_SPRING_BOOT_TEST.setError(facts, new BaseException(
              new SpringCoreIncompatibleMessage(
                  safeBootTestDependency.get(),
                  DependencyType.BOOT_TEST.createDependency(springBootTestVersion),
                  DependencyType.BOOT_TEST.createDependency(clampedSpringBootRecommendedVersion))
          ));
            return;
        }

        Optional<Dependency> safeDependency = FactResults.recommendedDependency(facts);
        if (safeDependency.isPresent()) {
          try {
            Dependency springDependency = safeDependency.get();

            Map<String, Semver> modifiedMap = new LinkedHashMap<>();
            modifiedMap.put(springDependency.getArtifactId(),
                springDependency.getVersion());
            // If the recommended dependency's artifact id is spring-boot-test, this put replaces
            // its entry with the detected version.
            modifiedMap.put("spring-boot-test", springBootTestVersion);

              FactResults.checkCompatibility(modifiedMap, "spring-boot-test");
          } catch (BaseException baseException) {
            RECOMMENDED_SPRING_BOOT_TEST.setError(facts, baseException);
            return;
          }
        }
      }

      RECOMMENDED_SPRING_BOOT_TEST.setValue(facts,
          DependencyType.BOOT_TEST.createDependency(DETECTED_SPRING_BOOT_TEST.getValue(facts).get()));
    } else {
      // Reached when there is no recommended Boot dependency or its version is below
      // springBootTestMinimumVersion.
      RECOMMENDED_SPRING_BOOT_TEST.setError(facts, new BaseException(
          new FactDetectionSkippedMessage()));
    }
  }

}
