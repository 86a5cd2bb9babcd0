/*
 * Decides which Spring web dependency to recommend, given the detected Spring web version and the
 * recommended Spring core dependency. Verify runs a fixed order of exits. Unusable core data, a
 * detection error, no detected value, a version below the one FactResults.maxVersion returns, and
 * a version at or above the unsupported threshold each set an error. Only a version passing all of
 * them is stored as a web dependency.
 */
package com.zalviren.cover.recommendation;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.i.Rule;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.message.environment.SpringCoreIncompatibleMessage;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.setup.DependencyType;
import com.zalviren.cover.utils.Configuration2;
import com.vdurmont.semver4j.Semver;

import java.util.Optional;

public final class SpringCoreVersionRecommendation extends RecommendationBase {

  public SpringCoreVersionRecommendation() {
    super(
        Rule.builder()
            .provides(ConfigKeys.RECOMMENDED_SPRING_WEB)
            .requires(ConfigKeys.DETECTED_SPRING_WEB, ConfigKeys.RECOMMENDED_SPRING_CORE));
  }

  @Override
  protected final void verify(FactStore store, RecommendationSink sink) {
    if (!FactResults.isCoreUsable(store)) {
      ConfigKeys.RECOMMENDED_SPRING_WEB.setError(
          store, new BaseException(new FactDetectionSkippedMessage()));
      return;
    }
    // Errors are tested before values, so a detection error is passed on as is rather than
    // replaced by a not-detected error.
    if (store.allHaveErrors(ConfigKeys.DETECTED_SPRING_WEB)) {
      ConfigKeys.RECOMMENDED_SPRING_WEB.setError(
          store, ConfigKeys.DETECTED_SPRING_WEB.getError(store).get());
      return;
    }
    if (!store.allHaveValues(ConfigKeys.DETECTED_SPRING_WEB)) {
      ConfigKeys.RECOMMENDED_SPRING_WEB.setError(
          store, new BaseException(new FactNotDetectedMessage()));
      return;
    }
    Semver currentVersion = ConfigKeys.DETECTED_SPRING_WEB.getValue(store).get();
    Optional<Dependency> springCore = FactResults.recommendedDependency(store);
    if (springCore.isPresent()) {
      // With no recommended core dependency, this comparison is skipped. Otherwise, if the
      // returned version exceeds the current one (say current 5.1.0 and returned 5.3.0), the error
      // suggests web 5.3.0 for that core.
      Semver max = FactResults.maxVersion(currentVersion, springCore.get().getVersion());
      if (currentVersion.isLowerThan(max)) {
        ConfigKeys.RECOMMENDED_SPRING_WEB.setError(
            store,
            new BaseException(
                new SpringCoreIncompatibleMessage(
                    springCore.get(),
                    DependencyType.WEB.createDependency(currentVersion),
                    DependencyType.WEB.createDependency(max))));
        // Selected spring version is not compatible
        return;
      }
    }
    // At or above the threshold, the suggestion is the core version itself when a core dependency
    // is known; without one, only a not-detected error is set.
    if (currentVersion.isGreaterThanOrEqualTo(Configuration2.springCoreNotSupportedAboveVersion)) {
      // version at or above the unsupported threshold
      ConfigKeys.RECOMMENDED_SPRING_WEB.setError(
          store,
          springCore.isPresent()
              ? new BaseException(
                  new SpringCoreIncompatibleMessage(
                      springCore.get(),
                      DependencyType.WEB.createDependency(currentVersion),
                      DependencyType.WEB.createDependency(springCore.get().getVersion())))
              : new BaseException(new FactNotDetectedMessage()));
    } else {
      // version below the unsupported threshold
      ConfigKeys.RECOMMENDED_SPRING_WEB.setValue(
          store,
          DependencyType.WEB.createDependency(ConfigKeys.DETECTED_SPRING_WEB.getValue(store).get()));
    }
  }
}
