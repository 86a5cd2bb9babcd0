/*
 * Computes RECOMMENDED_SPRING_SECURITY_WEB from the detected spring-security-web version and the
 * core and web recommendations. verify skips when core is unusable or web holds no usable value.
 * It then passes on a detection error or reports not-detected. When a core dependency can be
 * recovered, the core and security-web versions are checked together with SpringCompatibility, and
 * a thrown BaseException becomes the fact's error. In every other case the detected version
 * becomes the value.
 */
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

public final class SpringSecurityWebDetector extends RecommendationBase {

  public SpringSecurityWebDetector() {
    super(
        builder()
            .provides(ConfigKeys.RECOMMENDED_SPRING_SECURITY_WEB)
            .requires(
                ConfigKeys.DETECTED_SPRING_SECURITY_WEB,
                ConfigKeys.RECOMMENDED_SPRING_CORE,
                ConfigKeys.RECOMMENDED_SPRING_WEB));
  }

  @Override
  protected final void verify(final FactStore store, final RecommendationSink sink) {
    // If core and web facts are unknown then this fact is also unknown.
    if (!FactResults.isCoreUsable(store)
        || (store.allHaveErrors(ConfigKeys.RECOMMENDED_SPRING_WEB)
            && ConfigKeys.RECOMMENDED_SPRING_WEB.getMessage(store).isPresent()
            && ConfigKeys.RECOMMENDED_SPRING_WEB
                .getError(store)
                .filter(error -> error instanceof BaseException)
                .map(error -> ((BaseException) error).getBaseMessage())
                .isPresent()
            && (ConfigKeys.RECOMMENDED_SPRING_WEB
                    .getError(store)
                    .filter(error -> error instanceof BaseException)
                    .map(error -> ((BaseException) error).getBaseMessage())
                    .get()
                instanceof FactNotDetectedMessage
                || ConfigKeys.RECOMMENDED_SPRING_WEB
                    .getError(store)
                    .filter(error -> error instanceof BaseException)
                    .map(error -> ((BaseException) error).getBaseMessage())
                    .get()
                instanceof FactDetectionSkippedMessage))
        || !store.allHaveValues(ConfigKeys.RECOMMENDED_SPRING_WEB)) {
      ConfigKeys.RECOMMENDED_SPRING_SECURITY_WEB.setError(
          store,
          new BaseException(
              new FactDetectionSkippedMessage()));
      return;
    }
    // Past the skip check, core is usable and RECOMMENDED_SPRING_WEB holds a value. The web
    // recommendation acts only as a gate; its version does not enter the compatibility check
    // below.
    if (store.allHaveErrors(ConfigKeys.DETECTED_SPRING_SECURITY_WEB)) {
      ConfigKeys.RECOMMENDED_SPRING_SECURITY_WEB.setError(
          store, ConfigKeys.DETECTED_SPRING_SECURITY_WEB.getError(store).get());
      return;
    }
    if (!store.allHaveValues(ConfigKeys.DETECTED_SPRING_SECURITY_WEB)) {
      ConfigKeys.RECOMMENDED_SPRING_SECURITY_WEB.setError(
          store, new BaseException(new FactNotDetectedMessage()));
      return;
    }

    // This can be empty even though core is usable, for example when core's error is not a
    // BaseException. The compatibility check is then skipped.
    final Optional<Dependency> springCore = FactResults.recommendedDependency(store);
    final Semver springSecurityWeb = ConfigKeys.DETECTED_SPRING_SECURITY_WEB.getValue(store).get();

    if (springCore.isPresent()) {
      try {
        final Semver coreVersion = springCore.get().getVersion();

        // Insertion order puts core first. The core key is the artifact id of the recovered
        // dependency, and the target key must match the checkCompatibility argument.
        final Map<String, Semver> dependencies = new LinkedHashMap<>();
        dependencies.put(springCore.get().getArtifactId(), coreVersion);
        dependencies.put("spring-security-web", springSecurityWeb);

        FactResults.checkCompatibility(dependencies, "spring-security-web");
      } catch (final BaseException e) {
        ConfigKeys.RECOMMENDED_SPRING_SECURITY_WEB.setError(store, e);
        return;
      }
    }

    // Set only when no compatibility error occurred; the value is the detected version unchanged.
    ConfigKeys.RECOMMENDED_SPRING_SECURITY_WEB.setValue(
        store,
        DependencyType.SECURITY_WEB.createDependency(
            ConfigKeys.DETECTED_SPRING_SECURITY_WEB.getValue(store).get()));
  }
}
