/*
 * Chooses the hamcrest dependency used with the selected testing framework and, when Spring web is
 * detected, validates it first. Validation in verify sorts the setup into JUnit 5, JUnit 4 from
 * 4.9, or JUnit 4 up to 4.8.2 through the three is-helpers. It then sets an unsupported-dependency
 * or missing-dependency error on the selected hamcrest fact and returns. When no error applies, or
 * Spring web is absent, the same classification picks a detected hamcrest fact, and
 * requireDependency either copies it into the selected fact or records that it was not detected.
 */
package com.zalviren.cover.checks;

import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.i.Rule;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.environment.UnsupportedDependencyMessage;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.utils.Configuration2;
import com.zalviren.dependency.build.BuildSystem;
import com.vdurmont.semver4j.Semver;

import java.util.Arrays;
import java.util.Collections;

/**
 * Select the hamcrest assertion dependency matching the selected testing framework: junit 4 from
 * version 4.9, junit 4 up to version 4.8.2, or junit 5.
 */
public class TestingFrameworkDependencyCheck extends ProgressCheck {

  static {
    LogConfig.getLoggerFor(TestingFrameworkDependencyCheck.class);
  }

  public TestingFrameworkDependencyCheck() {
    super(
        Rule.builder()
            .provides(ConfigKeys.SELECTED_ASSERTION_FRAMEWORK_HAMCREST)
            .requires(
                ConfigKeys.DETECTED_SPRING_WEB,
                ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT,
                ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1,
                ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2)
            .providesValue(
                ConfigKeys.SELECTED_BUILD_SYSTEM_NAME, CommonsFacts.SELECTED_TESTING_FRAMEWORK));
  }

  /**
   * Copies the provider into the consumer when the store holds a value for it; otherwise the
   * consumer gets a not-detected error.
   */
  private static void requireDependency(
      FactStore store, Fact<Dependency> provider, Fact<Dependency> consumer) {
    if (store.allHaveValues(provider)) {
      provider.copyTo(store, consumer);
    } else {
      consumer.setError(store, new BaseException(new FactNotDetectedMessage()));
    }
  }

  /**
   * Precondition: the provider must hold a value, since get is called on it directly; every caller
   * checks allHaveValues for the same fact earlier in its && chain.
   */
  private static boolean isVersionAtLeast(FactStore store, Fact<Dependency> provider, Semver min) {
    return provider.getValue(store).get().getVersion().isGreaterThanOrEqualTo(min);
  }

  private static boolean isJunit5Selected(FactStore store) {
    return Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5.equals(
        CommonsFacts.SELECTED_TESTING_FRAMEWORK.getValue(store).get());
  }

  /**
   * Legacy means a detected JUnit at or below 4.8.2 together with the JUNIT4_7_TO_12 feature
   * selected. For example, 4.8.2 with that feature qualifies, while 4.8.2 with JUNIT4_13 does not.
   * A JUnit fact without a value makes the result false before its version is read.
   */
  private static boolean isJunit4Legacy(FactStore store) {
    return (store.allHaveValues(ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT)
            && ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT
                .getValue(store)
                .get()
                .getVersion()
                .isLowerThanOrEqualTo(new Semver("4.8.2"))
            && Feature.TESTING_FRAMEWORK_JUNIT4_7_TO_12.equals(
                CommonsFacts.SELECTED_TESTING_FRAMEWORK.getValue(store).get()))
        ? true
        : false;
  }

  /**
   * Modern means a detected JUnit at or above 4.9 with either the JUNIT4_7_TO_12 or the JUNIT4_13
   * feature selected; 4.12 with JUNIT4_7_TO_12 qualifies. The LOOSE semver type lets the two-part
   * 4.9 parse, whereas the 4.8.2 bound above has all three parts.
   */
  private static boolean isJunit4Modern(FactStore store) {
    return (store.allHaveValues(ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT)
            && ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT
                .getValue(store)
                .get()
                .getVersion()
                .isGreaterThanOrEqualTo(new Semver("4.9", Semver.SemverType.LOOSE))
            && Arrays.asList(
                    Feature.TESTING_FRAMEWORK_JUNIT4_7_TO_12,
                    Feature.TESTING_FRAMEWORK_JUNIT4_13)
                .contains(CommonsFacts.SELECTED_TESTING_FRAMEWORK.getValue(store).get()))
        ? true
        : false;
  }

  @Override
  protected final void verify(FactStore store, ProgressListener listener) {
    // Read unconditionally and passed to every error message built below.
    final boolean isGradle =
        ConfigKeys.SELECTED_BUILD_SYSTEM_NAME.getValue(store).get().equals(BuildSystem.GRADLE);
    // Validation runs only with Spring web detected. Any branch that sets an error returns at
    // once, and a branch whose conditions all fail falls through to the selection at the end.
    if (store.allHaveValues(ConfigKeys.DETECTED_SPRING_WEB)) {
      // Report unsuitable or missing hamcrest dependencies for the selected testing framework
      if (isJunit5Selected(store)) {
        // For JUnit 5, a hamcrest 2 below the JUnit Jupiter 5 minimum is rejected first; a
        // hamcrest 2 at or above it matches none of the three conditions and is selected below.
        if (store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2)
            && !isVersionAtLeast(
                store,
                ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2,
                Configuration2.hamcrestMinimumVersionForJunitJupiter5)) {
          ConfigKeys.SELECTED_ASSERTION_FRAMEWORK_HAMCREST.setError(
              store,
              new BaseException(
                  new UnsupportedDependencyMessage(
                      isGradle,
                      ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2.getValue(store).get(),
                      CommonsDefaults.HAMCREST2_RECOMMENDED_DEPENDENCY)));
          return;
        } else if (store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1)
            && !store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2)) {
          // A lone hamcrest 1 is reported as unsupported, with hamcrest 2 recommended in its
          // place.
          ConfigKeys.SELECTED_ASSERTION_FRAMEWORK_HAMCREST.setError(
              store,
              new BaseException(
                  new UnsupportedDependencyMessage(
                      isGradle,
                      ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1.getValue(store).get(),
                      CommonsDefaults.HAMCREST2_RECOMMENDED_DEPENDENCY)));
          return;
        } else if (!store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1)
            && !store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2)) {
          ConfigKeys.SELECTED_ASSERTION_FRAMEWORK_HAMCREST.setError(
              store,
              new BaseException(
                  new MissingDependencyMessage(
                      isGradle,
                      Collections.singletonList(CommonsDefaults.HAMCREST2_RECOMMENDED_DEPENDENCY))));
          return;
        }
      } else if (isJunit4Modern(store)) {
        // Here a lone hamcrest 2 is held to the JUnit Jupiter 5 minimum, while a lone hamcrest 1
        // is held to the JUnit 4.9 minimum in the next condition. With both present, none of these
        // conditions applies and hamcrest 2 is selected without a version check.
        if (!store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1)
            && store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2)
            && !isVersionAtLeast(
                store,
                ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2,
                Configuration2.hamcrestMinimumVersionForJunitJupiter5)) {
          ConfigKeys.SELECTED_ASSERTION_FRAMEWORK_HAMCREST.setError(
              store,
              new BaseException(
                  new UnsupportedDependencyMessage(
                      isGradle,
                      ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2.getValue(store).get(),
                      CommonsDefaults.HAMCREST2_RECOMMENDED_DEPENDENCY)));
          return;
        } else if (store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1)
            && !store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2)
            && !isVersionAtLeast(
                store,
                ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1,
                Configuration2.hamcrestMinimumVersionForJunit4_9AndAbove)) {
          ConfigKeys.SELECTED_ASSERTION_FRAMEWORK_HAMCREST.setError(
              store,
              new BaseException(
                  new UnsupportedDependencyMessage(
                      isGradle,
                      ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1.getValue(store).get(),
                      CommonsDefaults.HAMCREST2_RECOMMENDED_DEPENDENCY)));
          return;
        } else if (!store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1)
            && !store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2)) {
          // With neither hamcrest detected, hamcrest 2 is the dependency named as missing.
          ConfigKeys.SELECTED_ASSERTION_FRAMEWORK_HAMCREST.setError(
              store,
              new BaseException(
                  new MissingDependencyMessage(
                      isGradle,
                      Collections.singletonList(CommonsDefaults.HAMCREST2_RECOMMENDED_DEPENDENCY))));
          return;
        }
      } else if (isJunit4Legacy(store)) {
        // For legacy JUnit, hamcrest 2 on its own is unsupported and hamcrest 1 is recommended
        // instead.
        if (!store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1)
            && store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2)) {
          ConfigKeys.SELECTED_ASSERTION_FRAMEWORK_HAMCREST.setError(
              store,
              new BaseException(
                  new UnsupportedDependencyMessage(
                      isGradle,
                      ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2.getValue(store).get(),
                      CommonsDefaults.HAMCREST1_RECOMMENDED_DEPENDENCY)));
          return;
        } else if (store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1)
            && !ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1
                .getValue(store)
                .get()
                .getVersion()
                .equals(Configuration2.hamcrestRecommendedVersionForJunit4_8_2AndBelow)) {
          // Hamcrest 1 must equal the recommended version exactly, not merely reach a minimum, and
          // this applies even when hamcrest 2 is also present.
          ConfigKeys.SELECTED_ASSERTION_FRAMEWORK_HAMCREST.setError(
              store,
              new BaseException(
                  new UnsupportedDependencyMessage(
                      isGradle,
                      ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1.getValue(store).get(),
                      CommonsDefaults.HAMCREST1_RECOMMENDED_DEPENDENCY)));
          return;
        } else if (!store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1)
            && !store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2)) {
          ConfigKeys.SELECTED_ASSERTION_FRAMEWORK_HAMCREST.setError(
              store,
              new BaseException(
                  new MissingDependencyMessage(
                      isGradle,
                      Collections.singletonList(CommonsDefaults.HAMCREST1_RECOMMENDED_DEPENDENCY))));
          return;
        }
      }
    }

    // Selection mirrors the classification above: JUnit 5 first, then modern JUnit 4, then legacy
    // JUnit 4.
    if (isJunit5Selected(store)) {
      requireDependency(
          store,
          ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2,
          ConfigKeys.SELECTED_ASSERTION_FRAMEWORK_HAMCREST);
    } else if (isJunit4Modern(store)) {
      // Hamcrest 2 is preferred when both are detected; otherwise hamcrest 1 is tried and, if it
      // is also absent, requireDependency records a not-detected error.
      if (store.allHaveValues(ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2)) {
        requireDependency(
            store,
            ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST2,
            ConfigKeys.SELECTED_ASSERTION_FRAMEWORK_HAMCREST);
      } else {
        requireDependency(
            store,
            ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1,
            ConfigKeys.SELECTED_ASSERTION_FRAMEWORK_HAMCREST);
      }
    } else if (isJunit4Legacy(store)) {
      requireDependency(
          store,
          ConfigKeys.DETECTED_ASSERTION_FRAMEWORK_HAMCREST1,
          ConfigKeys.SELECTED_ASSERTION_FRAMEWORK_HAMCREST);
    } else {
      // Reached only when the selected framework fits none of the three cases; the assertion fails
      // only when assertions are enabled at run time.
      assert false : "unrecognized testing framework";
    }
  }
}
