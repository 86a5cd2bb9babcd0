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
   * The detail points at configured mock classes when any are set, otherwise at the minimum
   * Mockito version for the selected JDK.
   */
  private String buildVersionMessage(final FactStore g, final Semver rhsMinimumVersion) {
    if (MockitoVersionDetector.hasDependencyIssues(g)) {
      return Messages2.MOCKITO_CONFIGURED_MOCKS_DETAIL;
    }

    return MessageFormat.format(Messages2.MOCKITO_MINIMUM_VERSION_DETAIL, rhsMinimumVersion);
  }

  /**
   * True when either mockClasses or mockStaticClasses is non-empty. Both values are read with
   * get(), so both must be present.
   */
  private static boolean hasDependencyIssues(final FactStore g) {
    final FactStore g2 = g;
    final Optional<List<String>> rhsMockClasses = ConfigKeys.SPECIFIED_MOCK_CLASSES.getValue(g2);
    final Optional<List<String>> rhsMockStaticClasses =
        ConfigKeys.SPECIFIED_MOCK_STATIC_CLASSES.getValue(g2);

    if (rhsMockClasses.get().isEmpty() && rhsMockStaticClasses.get().isEmpty()) {
      return false;
    }

    return true;
  }

  @Override
  protected final void detect(final FactStore lhsGlobal, final ProgressListener l) {
    final ProgressListener lhsListener = (ProgressListener) l;
    final FactStore g = lhsGlobal;
    final MockitoVersionDetector lhsThis = this;
    // With mocking disabled, the Mockito fact records a skipped error and neither the Java version
    // nor the classpath is checked.
    if (!ConfigKeys.SPECIFIED_MOCKS_ENABLED.getValue(g).get()) {
      CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.setError(g,
          new BaseException(new FactDetectionSkippedMessage()));
      return;
    }
    final boolean rhsUsingGradle;
    // Passed to both the unsupported and the missing dependency messages.
    rhsUsingGradle = ConfigKeys.SELECTED_BUILD_SYSTEM_NAME.getValue(g).get().equals(BuildSystem.GRADLE);
    final JavaVersion rhsVersion;
    final Semver rhsMinimumVersion;
    // Only Java 8, 11 and 17 have a minimum Mockito version. Any other major version throws
    // AssertionError before the try, so it is never stored as a fact error.
    switch ((rhsVersion = ConfigKeys.SELECTED_JAVA_VERSION.getValue(g).get()).getMajorVersion()) {
        case 8:
            rhsMinimumVersion = Configuration2.mockitoMinimumVersionForJdk8;
            break;
        case 11:
            rhsMinimumVersion = Configuration2.mockitoMinimumVersionForJdk11;
            break;
        case 17:
            rhsMinimumVersion = Configuration2.mockitoMinimumVersionForJdk17;
            break;
        default:
            throw new AssertionError("unsupported Java version " + rhsVersion);
    }

    try {
      final Classpath rhsClasspath = CommonsFacts.SELECTED_CLASSPATH.getValue(g).get();
      new DependencyChecker();
      final Dependency rhsMockito =
          DependencyChecker.mockitoCheck().check(rhsClasspath);

      // A version equal to the minimum is accepted.
      if (rhsMockito.getVersion().isGreaterThanOrEqualTo(rhsMinimumVersion)) {
        CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.setValue(g, rhsMockito);

      } else {
        final BaseException error =
            new BaseException(new UnsupportedDependencyMessage(rhsUsingGradle, rhsMockito,
                CommonsDefaults.MOCKITO_RECOMMENDED_DEPENDENCY)
                    .withDetail(lhsThis.buildVersionMessage(g, rhsMinimumVersion)));
        CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.setError(g, error);

      }

      // Sent with the found version whether it was accepted or rejected, but not when Mockito is
      // absent.
      lhsListener.onProgressEnd(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK,
          new DetectedDependencyVersionMessage(Messages2.MOCKITO_DEPENDENCY_NAME, rhsMockito.getVersion()));
    } catch (final UnresolvedDependencyException e) {

      // Mockito not on the classpath: the error recommends the default Mockito dependency.
      final BaseException error = new BaseException(
          new MissingDependencyMessage(rhsUsingGradle, Collections.singletonList(
              CommonsDefaults.MOCKITO_RECOMMENDED_DEPENDENCY))
          .withDetail(lhsThis.buildVersionMessage(g, rhsMinimumVersion)));
      CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.setError(g, error);
    }
  }

}
