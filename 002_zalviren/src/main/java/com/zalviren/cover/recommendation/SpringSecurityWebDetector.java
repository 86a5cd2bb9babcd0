package com.zalviren.cover.recommendation;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.setup.DependencyType;
import com.vdurmont.semver4j.Semver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Recommends spring-security-web from its detected version, checked against the recommended
 * spring-core.
 */
public final class SpringSecurityWebDetector extends RecommendationBase {

  public SpringSecurityWebDetector() {
    super(
        builder()
            .provides(ConfigKeys.recommendedSpringSecurityWeb)
            .requires(
                ConfigKeys.springSecurityWebVersion,
                ConfigKeys.recommendedSpringCore,
                ConfigKeys.recommendedSpringWeb));
  }

  @Override
  protected final void detect(final FactStore store, final Object sink) {
    // If core and web facts are unknown then this fact is also unknown.
    if (!FactResults.hasFact(store)
        || (store.allHaveErrors(ConfigKeys.recommendedSpringWeb)
            && ConfigKeys.recommendedSpringWeb.getMessage(store).isPresent()
            && ConfigKeys.recommendedSpringWeb
                .getError(store)
                .filter(error -> error instanceof BaseException)
                .map(error -> ((BaseException) error).getBaseMessage())
                .isPresent()
            && (ConfigKeys.recommendedSpringWeb
                    .getError(store)
                    .filter(error -> error instanceof BaseException)
                    .map(error -> ((BaseException) error).getBaseMessage())
                    .get()
                instanceof FactNotDetectedMessage
                || ConfigKeys.recommendedSpringWeb
                    .getError(store)
                    .filter(error -> error instanceof BaseException)
                    .map(error -> ((BaseException) error).getBaseMessage())
                    .get()
                instanceof FactDetectionSkippedMessage))
        || !store.allHaveValues(ConfigKeys.recommendedSpringWeb)) {
      // Reached when spring-core has no usable fact or spring-web has no value. The fact is then
      // marked skipped rather than reported missing.
      ConfigKeys.recommendedSpringSecurityWeb.setError(
          store,
          new BaseException(
              new FactDetectionSkippedMessage()));
      return;
    }
    // A detection error is passed through unchanged.
    if (store.allHaveErrors(ConfigKeys.springSecurityWebVersion)) {
      ConfigKeys.recommendedSpringSecurityWeb.setError(
          store, ConfigKeys.springSecurityWebVersion.getError(store).get());
      return;
    }
    // Neither a value nor an error counts as not detected.
    if (!store.allHaveValues(ConfigKeys.springSecurityWebVersion)) {
      ConfigKeys.recommendedSpringSecurityWeb.setError(
          store, new BaseException(new FactNotDetectedMessage()));
      return;
    }

    // The core recommendation may come from an error message, so compatibility is checked against
    // the recommended core version rather than the detected one.
    final Optional<Dependency> springCore = FactResults.recommendedDependency(store);
    final Semver springSecurityWeb = ConfigKeys.springSecurityWebVersion.getValue(store).get();

    if (springCore.isPresent()) {
      try {
        final Semver coreVersion = springCore.get().getVersion();
        final Semver securityVersion = springSecurityWeb;

        // Only these two entries are checked, in insertion order. The core entry is keyed by its
        // artifact id.
        final Map<String, Semver> dependencies = new LinkedHashMap<>();
        dependencies.put(springCore.get().getArtifactId(), coreVersion);
        dependencies.put("spring-security-web", securityVersion);

        // Throws BaseException when the versions are incompatible, and that error becomes the
        // fact. With no core recommendation this check does not run.
        FactResults.overrideVersion(dependencies, "spring-security-web");
      } catch (final BaseException e) {
        ConfigKeys.recommendedSpringSecurityWeb.setError(store, e);
        return;
      }
    }

    // The recommendation is the detected version, unchanged.
    ConfigKeys.recommendedSpringSecurityWeb.setValue(
        store,
        DependencyType.SECURITY_WEB.createDependency(
            ConfigKeys.springSecurityWebVersion.getValue(store).get()));
  }
}
