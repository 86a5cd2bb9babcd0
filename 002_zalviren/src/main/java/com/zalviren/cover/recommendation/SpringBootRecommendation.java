/*
 * Works out the recommended Spring Boot dependency from the detected version and stores it, or the
 * reason it cannot be given, in RECOMMENDED_SPRING_BOOT; the sink is never used. The checks run in
 * order, and the first one that fails sets the error and returns. They cover unusable core facts,
 * a detection error, no detected version, a version that the Java-dependent clamp would change,
 * and a failed compatibility check against FactResults.recommendedDependency. Only when every
 * check passes is the detected version stored as the recommendation.
 */
package com.zalviren.cover.recommendation;

import static com.zalviren.cover.setup.ConfigKeys.SELECTED_BUILD_SYSTEM_NAME;
import static com.zalviren.cover.setup.ConfigKeys.DETECTED_JAVA_VERSION;
import static com.zalviren.cover.setup.ConfigKeys.DETECTED_SPRING_BOOT;
import static com.zalviren.cover.setup.ConfigKeys.DETECTED_SPRING_CORE;
import static com.zalviren.cover.setup.ConfigKeys.RECOMMENDED_SPRING_BOOT;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.message.environment.DependencyIncompatibleWithJavaMessage;
import com.zalviren.cover.setup.DependencyType;
import com.zalviren.cover.utils.Configuration2;
import com.zalviren.dependency.build.BuildSystem;
import com.vdurmont.semver4j.Semver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class SpringBootRecommendation extends RecommendationBase {

  public SpringBootRecommendation() {
    super(builder()
        .provides(RECOMMENDED_SPRING_BOOT)
        .requires(DETECTED_SPRING_BOOT, DETECTED_SPRING_CORE)
        .providesValue(DETECTED_JAVA_VERSION, SELECTED_BUILD_SYSTEM_NAME)
    );
  }

  @Override
  protected final void verify(FactStore facts, RecommendationSink recommendations) {
    if (!FactResults.isCoreUsable(facts)) {
      RECOMMENDED_SPRING_BOOT.setError(facts, new BaseException(
          new FactDetectionSkippedMessage()));
      return;
    }
    // A detection error is copied unchanged, so later rules see the original cause.
    if (facts.allHaveErrors(DETECTED_SPRING_BOOT)) {
      RECOMMENDED_SPRING_BOOT.setError(facts, DETECTED_SPRING_BOOT.getError(facts).get());
      return;
    }
    if (!facts.allHaveValues(DETECTED_SPRING_BOOT)) {
      RECOMMENDED_SPRING_BOOT.setError(facts, new BaseException(
          new FactNotDetectedMessage()));
      return;
    }
    Semver springBootVersion = DETECTED_SPRING_BOOT.getValue(facts).get();

    JavaVersion javaVersion = DETECTED_JAVA_VERSION.getValue(facts).get();
    // The middle argument is chosen by Java version: 8 to 10 picks
    // springBootMinimumVersionForJdk8, 11 to 16 picks the Jdk11 value, 17 to 19 picks the Jdk17
    // value, and anything else, such as 21, picks springBootRecommendedVersion itself.
    Semver clampedRecommendedBootVersion = FactResults.clampVersion(springBootVersion,
        javaVersion.isBetween("8", "10") ? Configuration2.springBootMinimumVersionForJdk8 :
            javaVersion.isBetween("11", "16") ? Configuration2.springBootMinimumVersionForJdk11 :
                javaVersion.isBetween("17", "19") ? Configuration2.springBootMinimumVersionForJdk17 :
                    Configuration2.springBootRecommendedVersion,
        Configuration2.springBootRecommendedVersion);

    // Any change made by the clamp, up or down, counts as incompatible; the message carries both
    // versions, the Java version text and whether the build system is Gradle.
    if (!clampedRecommendedBootVersion.equals(springBootVersion)) {
        RECOMMENDED_SPRING_BOOT.setError(facts, new BaseException(
                new DependencyIncompatibleWithJavaMessage(
                        DependencyType.BOOT.createDependency(springBootVersion),
                        DependencyType.BOOT.createDependency(clampedRecommendedBootVersion),
                        javaVersion.toString(),
                        SELECTED_BUILD_SYSTEM_NAME.getValue(facts).get().equals(BuildSystem.GRADLE)))
        );
        return;
    }

    Optional<Dependency> safeDependency = FactResults.recommendedDependency(facts);

    if (safeDependency.isPresent()) {
      try {
        Dependency springDependency = safeDependency.get();

        Map<String, Semver> modifiedMap = new LinkedHashMap<>();
        modifiedMap.put(springDependency.getArtifactId(),
            springDependency.getVersion());
        // Inserted after the recommended dependency, so if that dependency's artifact id is also
        // spring-boot, this put replaces its entry with the detected version.
        modifiedMap.put("spring-boot", springBootVersion);

          FactResults.checkCompatibility(modifiedMap, "spring-boot");
      } catch (BaseException baseException) {
        RECOMMENDED_SPRING_BOOT.setError(facts, baseException);
        return;
      }
    }

      // Reads the same detected value as springBootVersion.
      RECOMMENDED_SPRING_BOOT.setValue(facts,
          DependencyType.BOOT.createDependency(DETECTED_SPRING_BOOT.getValue(facts).get()));
  }

}
