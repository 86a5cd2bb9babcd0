/*
 * Fills the boot, boot-test, test, web and security-web recommendations in one pass. It uses the
 * detected versions, the recommended core, the Java version and the detected library-to-version
 * map. verify copies the detected versions into a second map and raises entries there. Web and
 * test are raised against core, boot against a Java minimum, and boot-test against boot. Failed
 * checks set boot or security-web errors directly. applyRecommendations then fills every
 * recommended fact still unset. A version below its minimum is replaced by
 * springCoreRecommendedVersion or springBootRecommendedVersion, not by the minimum itself.
 */
package com.zalviren.cover.recommendation;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.message.environment.DependencyIncompatibleWithJavaMessage;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.setup.DependencyType;
import com.zalviren.cover.setup.SpringCompatibility;
import com.zalviren.cover.utils.Configuration2;
import com.zalviren.dependency.build.BuildSystem;
import com.vdurmont.semver4j.Semver;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class SpringVersionDetector extends RecommendationBase {

  public SpringVersionDetector() {
    super(
        builder()
            .provides(
                ConfigKeys.RECOMMENDED_SPRING_BOOT,
                ConfigKeys.RECOMMENDED_SPRING_BOOT_TEST,
                ConfigKeys.RECOMMENDED_SPRING_TEST,
                ConfigKeys.RECOMMENDED_SPRING_WEB,
                ConfigKeys.RECOMMENDED_SPRING_SECURITY_WEB)
            .requires(
                ConfigKeys.DETECTED_SPRING_CORE,
                ConfigKeys.DETECTED_SPRING_BOOT,
                ConfigKeys.DETECTED_SPRING_BOOT_TEST,
                ConfigKeys.DETECTED_SPRING_TEST,
                ConfigKeys.DETECTED_SPRING_WEB,
                ConfigKeys.DETECTED_SPRING_SECURITY_WEB,
                ConfigKeys.RECOMMENDED_SPRING_CORE)
            .providesValue(
                ConfigKeys.DETECTED_LIBRARY_TO_VERSION_MAP,
                ConfigKeys.SELECTED_BUILD_SYSTEM_NAME,
                ConfigKeys.SELECTED_JAVA_VERSION));
  }

  /**
   * Replaces the type's Optional with the mapped one; an empty entry stays empty, so no version is
   * invented for an undetected dependency.
   */
  private static void applyToVersion(
      final DependencyType type,
      final EnumMap<DependencyType, Optional<Semver>> source,
      final Function<? super Semver, ? extends Semver> mapper) {
    source.put(type, source.get(type).map(mapper));
  }

  /**
   * Only facts without a result are written. Errors set earlier in verify are kept, and each
   * remaining fact gets either a not-detected error or its recommended version.
   */
  private static void applyRecommendations(
      final FactStore store,
      final EnumMap<DependencyType, Optional<Semver>> detectedVersions,
      final EnumMap<DependencyType, Optional<Semver>> recommendedVersions) {
    for (final DependencyType type : DependencyType.values()) {
      // Only recommended facts that were not already set above are filled in here.
      if (!type.getRecommendedFact().getResult(store).isPresent()) {
        if (!detectedVersions.get(type).isPresent()) {
          type.getRecommendedFact()
              .setError(store, new BaseException(new FactNotDetectedMessage()));
        } else {
          final Optional<Semver> recommended = recommendedVersions.get(type);
          assert recommended.isPresent() : "recommended version should exist";
          assert !type.getRecommendedFact().getResult(store).isPresent()
              : String.format("%s is already set", type.getRecommendedFact());
          type.getRecommendedFact().setValue(store, type.createDependency(recommended.get()));
        }
      }
    }
  }

  /**
   * Checks the full detected library map, not recommendedVersions, so raised versions do not
   * affect compatibility.
   */
  private void checkCompatibility(final FactStore store, final String target) {
    final Map<String, Semver> allDependencies = detectedVersions(store);

    final SpringCompatibility compatibility = new SpringCompatibility(allDependencies);
    compatibility.checkCompatibility(target);
  }

  private static Map<String, Semver> detectedVersions(final FactStore store) {
    return ConfigKeys.DETECTED_LIBRARY_TO_VERSION_MAP.getValue(store).get();
  }

  private static JavaVersion javaVersionOf(final FactStore store) {
    return ConfigKeys.SELECTED_JAVA_VERSION.getValue(store).get();
  }

  /**
   * Below min, the version becomes springCoreRecommendedVersion rather than min. For example, web
   * 5.2.0 against core 5.3.0 becomes springCoreRecommendedVersion, while 5.3.0 is kept.
   */
  private static Semver atLeastVersion(final Semver version, final Semver min) {
    if (version.compareTo(min) < 0) {
      return Configuration2.springCoreRecommendedVersion;
    }
    return version;
  }

  /**
   * Boot counterpart of atLeastVersion, falling back to springBootRecommendedVersion.
   */
  private static Semver atLeastBootVersion(final Semver version, final Semver min) {
    if (version.compareTo(min) < 0) {
      return Configuration2.springBootRecommendedVersion;
    }
    return version;
  }

  @Override
  protected final void verify(final FactStore store, final RecommendationSink sink) {
    // Resolve detected versions
    final EnumMap<DependencyType, Optional<Semver>> detectedVersions =
        new EnumMap<>(DependencyType.class);
    // A detection error maps to empty and a value maps to that version; a type with neither gets
    // no entry.
    for (final DependencyType type : DependencyType.values()) {
      if (type.getDetectedFact().getError(store).isPresent()) {
        detectedVersions.put(type, Optional.empty());
      } else if (type.getDetectedFact().getValue(store).isPresent()) {
        detectedVersions.put(type, Optional.of(type.getDetectedFact().getValue(store).get()));
      }
    }

    // A separate copy lets the boot step compare detected and recommended entries to see whether a
    // version was raised.
    final EnumMap<DependencyType, Optional<Semver>> recommendedVersions =
        new EnumMap<>(detectedVersions);

    // spring-web
    if (store.allHaveValues(ConfigKeys.RECOMMENDED_SPRING_CORE)) {
      final Dependency springCore = ConfigKeys.RECOMMENDED_SPRING_CORE.getValue(store).get();

      // spring-web and spring-test are raised to at least the recommended spring-core version.
      applyToVersion(
          DependencyType.WEB,
          recommendedVersions,
          version -> atLeastVersion(version, springCore.getVersion()));

      // spring-security-web has to be compatible before spring-test is adjusted.
      try {
        // If security-web is incompatible, its error is set and test keeps its detected version.
        // applyRecommendations then leaves the security-web fact alone because it already has a
        // result.
        checkCompatibility(store, "spring-security-web");
        applyToVersion(
            DependencyType.TEST,
            recommendedVersions,
            version -> atLeastVersion(version, springCore.getVersion()));
      } catch (final BaseException e) {
        ConfigKeys.RECOMMENDED_SPRING_SECURITY_WEB.setError(store, e);
      }
    }

    // spring-boot
    if (detectedVersions.get(DependencyType.BOOT).isPresent()) {
      // Increase the version if the current Java version is not compatible.
      applyToVersion(
          DependencyType.BOOT,
          recommendedVersions,
          version -> {
            // Uses the same Java ranges as CoreCompatibilityDetector.selectVersionForJava, with
            // the boot constants.
            final JavaVersion javaVersion = javaVersionOf(store);
            final Semver minimum;
            if (javaVersion.isBetween("8", "10")) {
              minimum = Configuration2.springBootMinimumVersionForJdk8;
            } else if (javaVersion.isBetween("11", "16")) {
              minimum = Configuration2.springBootMinimumVersionForJdk11;
            } else if (javaVersion.isBetween("17", "19")) {
              minimum = Configuration2.springBootMinimumVersionForJdk17;
            } else {
              minimum = Configuration2.springBootRecommendedVersion;
            }
            return atLeastBootVersion(version, minimum);
          });
      // The entries can differ only when atLeastBootVersion replaced the detected version, meaning
      // boot was below the Java minimum.
      final boolean incompatibleWithJava =
          !recommendedVersions.get(DependencyType.BOOT).equals(detectedVersions.get(DependencyType.BOOT));

      if (incompatibleWithJava) {
      // The message carries both the detected boot version and the raised one, so
      // FactResults.recommendedBootDependency can recover the suggestion.
      ConfigKeys.RECOMMENDED_SPRING_BOOT.setError(
            store,
            new BaseException(
                new DependencyIncompatibleWithJavaMessage(
                    DependencyType.BOOT.createDependency(
                        detectedVersions.get(DependencyType.BOOT).get()),
                    DependencyType.BOOT.createDependency(
                        recommendedVersions.get(DependencyType.BOOT).get()),
                    javaVersionOf(store).toString(),
                    ConfigKeys.SELECTED_BUILD_SYSTEM_NAME
                        .getValue(store)
                        .get()
                        .equals(BuildSystem.GRADLE))));
      } else {
        // Boot-test is raised only when boot passes the compatibility check. On failure the
        // remaining facts are filled and verify returns early, so the final applyRecommendations
        // is not reached twice.
        try {
          checkCompatibility(store, "spring-boot");
        } catch (final BaseException e) {
          ConfigKeys.RECOMMENDED_SPRING_BOOT.setError(store, e);
          applyRecommendations(store, detectedVersions, recommendedVersions);
          return;
        }

        /*
         * Raise spring-boot-test to at least the recommended spring-boot version.
         */
        applyToVersion(
            DependencyType.BOOT_TEST,
            recommendedVersions,
            version -> atLeastBootVersion(version, recommendedVersions.get(DependencyType.BOOT).get()));
      }
    }
    // Also reached when boot was not detected; the boot fact then receives a not-detected error
    // here.
    applyRecommendations(store, detectedVersions, recommendedVersions);
  }

}
