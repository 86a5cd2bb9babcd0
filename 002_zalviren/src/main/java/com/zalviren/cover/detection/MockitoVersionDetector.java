/*
 * Finds the Mockito dependency on the selected classpath and accepts it only if its version meets
 * the minimum configured for the selected Java major version. When mocking is disabled, the fact
 * is marked skipped instead. A too-old or missing Mockito becomes an error whose message is told
 * whether Gradle is in use. That message carries a detail from buildVersionMessage, which points
 * at the configured mock classes when any are listed and otherwise at the minimum version.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.dependency.check.DependencyChecker;
import com.zalviren.cover.commons.dependency.check.UnresolvedDependencyException;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.detector.DetectedDependencyVersionMessage;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.environment.UnsupportedDependencyMessage;
import com.zalviren.cover.messages.Messages2;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.utils.Configuration2;
import com.zalviren.dependency.build.BuildSystem;
import com.vdurmont.semver4j.Semver;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * {@link Fact} detector for finding and caching the Mockito version in the current running environment.
 * <p>
 * It also checks whether the version of found Mockito supports the specified Java version.
 */
public class MockitoVersionDetector extends FactDetector {

  static {
    LogConfig.getLoggerFor(MockitoVersionDetector.class);
  }

  public MockitoVersionDetector() {
    super(builder().provides(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK)
        .providesValue(CommonsFacts.SELECTED_CLASSPATH, ConfigKeys.SELECTED_JAVA_VERSION,
            ConfigKeys.SELECTED_BUILD_SYSTEM_NAME, ConfigKeys.SPECIFIED_MOCKS_ENABLED, ConfigKeys.SPECIFIED_MOCK_CLASSES,
            ConfigKeys.SPECIFIED_MOCK_STATIC_CLASSES));
  }

  /**
   * Chooses the error detail: the configured-mocks text when hasDependencyIssues holds, otherwise
   * the minimum version formatted into its template.
   */
  private String buildVersionMessage(final FactStore store, final Semver minimumVersion) {
    if (MockitoVersionDetector.hasDependencyIssues(store)) {
      return Messages2.MOCKITO_CONFIGURED_MOCKS_DETAIL;
    }

    return MessageFormat.format(Messages2.MOCKITO_MINIMUM_VERSION_DETAIL, minimumVersion);
  }

  /**
   * True when at least one of the two mock class lists is non-empty; for example, mock classes
   * [a.B] with no static mock classes give true, and two empty lists give false.
   */
  private static boolean hasDependencyIssues(final FactStore store) {
    final Optional<List<String>> mockClasses = ConfigKeys.SPECIFIED_MOCK_CLASSES.getValue(store);
    final Optional<List<String>> mockStaticClasses =
        ConfigKeys.SPECIFIED_MOCK_STATIC_CLASSES.getValue(store);

    if (mockClasses.get().isEmpty() && mockStaticClasses.get().isEmpty()) {
      return false;
    }

    return true;
  }

  @Override
  protected final void detect(final FactStore store, final ProgressListener listener) {
    if (!ConfigKeys.SPECIFIED_MOCKS_ENABLED.getValue(store).get()) {
      CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.setError(store,
          new BaseException(new FactDetectionSkippedMessage()));
      return;
    }
    final boolean usingGradle;
    // This flag is passed to both the unsupported and the missing dependency messages.
    usingGradle = ConfigKeys.SELECTED_BUILD_SYSTEM_NAME.getValue(store).get().equals(BuildSystem.GRADLE);
    final JavaVersion javaVersion;
    final Semver minimumVersion;
    // Only Java 8, 11 and 17 have a minimum; any other major version throws an AssertionError
    // before the try, so it never becomes a fact error.
    switch ((javaVersion = ConfigKeys.SELECTED_JAVA_VERSION.getValue(store).get()).getMajorVersion()) {
        case 8:
            minimumVersion = Configuration2.mockitoMinimumVersionForJdk8;
            break;
        case 11:
            minimumVersion = Configuration2.mockitoMinimumVersionForJdk11;
            break;
        case 17:
            minimumVersion = Configuration2.mockitoMinimumVersionForJdk17;
            break;
        default:
            throw new AssertionError("unsupported Java version " + javaVersion);
    }

    try {
      final Classpath classpath = CommonsFacts.SELECTED_CLASSPATH.getValue(store).get();
      final Dependency mockito =
          DependencyChecker.mockitoCheck().check(classpath);

      // Example: on Java 11, a found version equal to or above mockitoMinimumVersionForJdk11 is
      // stored; anything lower becomes an error that names the recommended dependency.
      if (mockito.getVersion().isGreaterThanOrEqualTo(minimumVersion)) {
        CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.setValue(store, mockito);

      } else {
        final BaseException error =
            new BaseException(new UnsupportedDependencyMessage(usingGradle, mockito,
                CommonsDefaults.MOCKITO_RECOMMENDED_DEPENDENCY)
                    .withDetail(buildVersionMessage(store, minimumVersion)));
        CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.setError(store, error);

      }

      // Sent for an accepted version and for a too-old one alike, naming the found version; an
      // unresolved dependency skips it.
      listener.onProgressEnd(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK,
          new DetectedDependencyVersionMessage(Messages2.MOCKITO_DEPENDENCY_NAME, mockito.getVersion()));
    } catch (final UnresolvedDependencyException e) {

      // No Mockito was resolved, so the error names the recommended dependency as the single
      // missing one.
      final BaseException error = new BaseException(
          new MissingDependencyMessage(usingGradle, Collections.singletonList(
              CommonsDefaults.MOCKITO_RECOMMENDED_DEPENDENCY))
          .withDetail(buildVersionMessage(store, minimumVersion)));
      CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.setError(store, error);
    }
  }

}
