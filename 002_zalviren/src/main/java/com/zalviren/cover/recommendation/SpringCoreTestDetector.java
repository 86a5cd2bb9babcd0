/*
 * Computes RECOMMENDED_SPRING_TEST from the detected spring-test version and the result of the
 * spring-core recommendation. verify skips unless core is usable and its suggested version reaches
 * springTestMinimumVersion. It then handles a spring-test detection error, then a missing
 * spring-test, and finally compares the detected test version with the core version. A missing
 * spring-test goes through reportMissingTestDependency, which suggests a version matched to core.
 * A test version older than core, or at or above the unsupported limit, becomes a
 * SpringCoreIncompatibleMessage error. Otherwise the detected version becomes the value.
 */
package com.zalviren.cover.recommendation;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.environment.SpringCoreIncompatibleMessage;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.setup.DependencyType;
import com.zalviren.cover.utils.Configuration2;
import com.zalviren.dependency.build.BuildSystem;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.Optional;

public final class SpringCoreTestDetector extends RecommendationBase {

  public SpringCoreTestDetector() {
    super(
        builder()
            .provides(ConfigKeys.RECOMMENDED_SPRING_TEST)
            .requires(ConfigKeys.DETECTED_SPRING_TEST, ConfigKeys.RECOMMENDED_SPRING_CORE)
            .providesValue(ConfigKeys.SELECTED_BUILD_SYSTEM_NAME));
  }

  /**
   * The error argument is used only when no core dependency is available.
   */
  private void reportMissingTestDependency(
      final FactStore store,
      final Optional<Dependency> recommendedSpringCore,
      final Throwable error) {
    // With a spring-core recommendation, spring-test is reported missing at a matching version.
    if (recommendedSpringCore.isPresent()) {
      // The larger of core and springTestRecommendedVersion is suggested. For example, core 6.1.0
      // against a recommended test version of 6.0.0 gives 6.1.0.
      final Semver testDependencyVersion =
          FactResults.maxVersion(
              recommendedSpringCore.get().getVersion(), Configuration2.springTestRecommendedVersion);
      ConfigKeys.RECOMMENDED_SPRING_TEST.setError(
          store,
          new BaseException(
              new MissingDependencyMessage(
                  ConfigKeys.SELECTED_BUILD_SYSTEM_NAME
                      .getValue(store)
                      .get()
                      .equals(BuildSystem.GRADLE),
                  Collections.singletonList(
                      DependencyType.TEST.createDependency(testDependencyVersion)))));
    } else {
      ConfigKeys.RECOMMENDED_SPRING_TEST.setError(store, error);
    }
  }

  @Override
  protected final void verify(final FactStore store, final RecommendationSink sink) {
    // If the core fact is unknown or too old then this fact is skipped.
    if (!FactResults.isCoreUsable(store)
        || !(FactResults.recommendedDependency(store).isPresent()
            && FactResults.recommendedDependency(store)
                .get()
                .getVersion()
                .isGreaterThanOrEqualTo(Configuration2.springTestMinimumVersion))) {
      ConfigKeys.RECOMMENDED_SPRING_TEST.setError(
          store,
          new BaseException(
              new FactDetectionSkippedMessage()));
      return;
    }

    // Past the skip check this Optional is present, because the check required it.
    final Optional<Dependency> springCore = FactResults.recommendedDependency(store);

    // A not-detected error becomes a missing-dependency report with a suggested version; any other
    // detection error is copied unchanged.
    if (store.allHaveErrors(ConfigKeys.DETECTED_SPRING_TEST)) {
      final Optional<?> baseMessage =
          ConfigKeys.DETECTED_SPRING_TEST
              .getError(store)
              .filter(error -> error instanceof BaseException)
              .map(error -> ((BaseException) error).getBaseMessage());
      if (baseMessage.isPresent() && baseMessage.get() instanceof FactNotDetectedMessage) {
        reportMissingTestDependency(store, springCore, ConfigKeys.DETECTED_SPRING_TEST.getError(store).get());
      } else {
        ConfigKeys.RECOMMENDED_SPRING_TEST.setError(store, ConfigKeys.DETECTED_SPRING_TEST.getError(store).get());
      }
      return;
    }
    // Neither a value nor an error is treated the same as not-detected.
    if (!store.allHaveValues(ConfigKeys.DETECTED_SPRING_TEST)) {
      reportMissingTestDependency(
          store, springCore, new BaseException(new FactNotDetectedMessage()));
      return;
    }

    final Semver springTest = ConfigKeys.DETECTED_SPRING_TEST.getValue(store).get();

    if (springCore.isPresent()) {
      // testVersion is the larger of the detected test and core versions. For example, test 5.2.0
      // with core 5.3.0 gives 5.3.0, which is above the detected version, so the error suggests
      // 5.3.0.
      final Semver testVersion =
          FactResults.maxVersion(springTest, springCore.get().getVersion());

      if (springTest.isLowerThan(testVersion)) {
        // The recommended version has 'at least' semantics.
        ConfigKeys.RECOMMENDED_SPRING_TEST.setError(
            store,
            new BaseException(
                new SpringCoreIncompatibleMessage(
                    springCore.get(),
                    DependencyType.TEST.createDependency(springTest),
                    DependencyType.TEST.createDependency(testVersion))));
        return;
      }

      // The limit is springCoreNotSupportedAboveVersion. The suggested replacement is the larger
      // of the core version and springTestRecommendedVersion.
      if (springTest.isGreaterThanOrEqualTo(
          Configuration2.springCoreNotSupportedAboveVersion)) {
        // Spring Test at or above the unsupported limit is reported as incompatible.
        ConfigKeys.RECOMMENDED_SPRING_TEST.setError(
            store,
            new BaseException(
                new SpringCoreIncompatibleMessage(
                    springCore.get(),
                    DependencyType.TEST.createDependency(springTest),
                    DependencyType.TEST.createDependency(
                        FactResults.maxVersion(
                            springCore.get().getVersion(),
                            Configuration2.springTestRecommendedVersion)))));
        return;
      }
    }

    // Reached when the test version is at least the core version and below the limit; the detected
    // version is kept unchanged.
    ConfigKeys.RECOMMENDED_SPRING_TEST.setValue(
        store, DependencyType.TEST.createDependency(ConfigKeys.DETECTED_SPRING_TEST.getValue(store).get()));
  }
}
