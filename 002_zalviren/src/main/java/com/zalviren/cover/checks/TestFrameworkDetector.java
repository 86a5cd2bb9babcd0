/*
 * Decides which JUnit flavour the project's tests use, and stores either a feature value or an
 * error under the selected-testing-framework fact. It reads the user's requested framework set and
 * the detected JUnit 4 and Jupiter API dependencies, and parses each detected version into a
 * JUnitVersion. It then tries a fixed order of cases, and the first match wins: an unusable user
 * setting, ambiguity, JUnit 4.7–4.12, 4.13, Jupiter 5, a requested but absent framework,
 * unsupported detected versions, and finally a missing dependency. Only the three success cases
 * report progress to the listener.
 */
package com.zalviren.cover.checks;

import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.framework.Settings;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.types.JUnitVersion;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.detector.FactNotUserSuppliedMessage;
import com.zalviren.cover.message.detector.TestingFrameworkDetectorMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.environment.TestFrameworkAmbiguousMessage;
import com.zalviren.cover.message.environment.TestFrameworkNotAvailableMessage;
import com.zalviren.cover.message.environment.UnsupportedDependencyMessage;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.utils.Configuration2;
import com.zalviren.dependency.build.BuildSystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * If testing framework is selected and available, allow to continue.
 */
public final class TestFrameworkDetector extends ProgressCheck {

  /**
   * Constructor providing facts to monitor.
   */
  public TestFrameworkDetector() {
    // Declares the fact this check fills and the three configuration keys verify reads, and
    // registers the build system name key whose value verify reads for its Gradle flag.
    super(
        builder()
            .provides(CommonsFacts.SELECTED_TESTING_FRAMEWORK)
            .requires(
                ConfigKeys.SPECIFIED_TESTING_FRAMEWORK,
                ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT,
                ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API)
            .providesValue(ConfigKeys.SELECTED_BUILD_SYSTEM_NAME)
    );
  }

  /**
   * Every path sets exactly one value or error on the selected-framework fact and then returns, so
   * the order of the branches below decides precedence.
   */
  @Override
  protected final void verify(FactStore facts, ProgressListener listener) {

    // The build system name must already be present, since get() throws otherwise; the flag is
    // passed to each message below that proposes a dependency.
    boolean isGradle = BuildSystem.GRADLE.equals(ConfigKeys.SELECTED_BUILD_SYSTEM_NAME.getValue(facts).get());
    // Any error on the user setting other than "not user supplied" means the input could not be
    // used, so detection is skipped; a setting that was simply not supplied is treated as no
    // selection and detection continues.
    if (ConfigKeys.SPECIFIED_TESTING_FRAMEWORK.getError(facts).isPresent()
        && !BaseException.messageInstanceOf(ConfigKeys.SPECIFIED_TESTING_FRAMEWORK.getError(facts).get(), FactNotUserSuppliedMessage.class)) {
      CommonsFacts.SELECTED_TESTING_FRAMEWORK
          .setError(facts, new BaseException(new FactDetectionSkippedMessage()));
      return;
    }

    Optional<JUnitVersion> junit4 = Optional.empty();
    if (ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT.getValue(facts).isPresent()) {
      // The detected version is prefixed with "junit-" before parsing; an empty parse result makes
      // JUnit 4 count as not detected for every branch below.
      junit4 = JUnitVersion.parse(
          "junit-" + ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT.getValue(facts).get().getVersion());
    }
    Optional<JUnitVersion> jupiter = Optional.empty();
    if (ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(facts).isPresent()) {
      // Same prefixing for the Jupiter API version; an empty result means Jupiter counts as not
      // detected.
      jupiter = JUnitVersion.parse("junit-" + ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(facts)
          .get().getVersion());
    }
    // Empty means the user named no framework; a present set restricts which detected version may
    // be chosen.
    Optional<Set<JUnitVersion>> userSelection = ConfigKeys.SPECIFIED_TESTING_FRAMEWORK.getValue(facts);

    // Both detected versions are supported and the user gave no preference, so the error lists
    // both. With a selection, the branches below choose instead: if both are detected and the user
    // asked only for Jupiter 5, the JUnit 4 branches fail their contains test and the Jupiter
    // branch selects it.
    if (junit4.isPresent() && junit4.get().isSupported()
        && jupiter.isPresent() && jupiter.get().isSupported()
        && !userSelection.isPresent()) {
      CommonsFacts.SELECTED_TESTING_FRAMEWORK
          .setError(
              facts,
              new BaseException(
                  new TestFrameworkAmbiguousMessage(
                      Arrays.asList(Settings.valueOf(junit4.get().name()),
                          Settings.valueOf(jupiter.get().name())))));
      return;
    }

    // Needs the exact 4.7–4.12 version, and the user set, if given, must include it; JUnit 4
    // branches run before Jupiter, so a set naming both picks JUnit 4.
    if (junit4.isPresent() && JUnitVersion.JUnit4point7to12.equals(junit4.get())
        && (!userSelection.isPresent()
        || userSelection.get().contains(JUnitVersion.JUnit4point7to12))) {
      CommonsFacts.SELECTED_TESTING_FRAMEWORK.setValue(
          facts,
          Feature.TESTING_FRAMEWORK_JUNIT4_7_TO_12);
      listener.onProgressStart(
          CommonsFacts.SELECTED_TESTING_FRAMEWORK,
          new TestingFrameworkDetectorMessage(true, junit4.get().toString()));
      return;
    }

    if (junit4.isPresent() && JUnitVersion.JUnit4point13.equals(junit4.get())
        && (!userSelection.isPresent() || userSelection.get().contains(JUnitVersion.JUnit4point13))) {
      CommonsFacts.SELECTED_TESTING_FRAMEWORK.setValue(
          facts,
          Feature.TESTING_FRAMEWORK_JUNIT4_13);
      listener.onProgressStart(
          CommonsFacts.SELECTED_TESTING_FRAMEWORK,
          new TestingFrameworkDetectorMessage(true, junit4.get().toString()));
      return;
    }
    // Selects Jupiter 5 only when it is detected and either no set was given or the set includes
    // it.
    if (jupiter.isPresent() && JUnitVersion.JUnitJupiter5.equals(jupiter.get())
        && (!userSelection.isPresent() || userSelection.get().contains(JUnitVersion.JUnitJupiter5))) {
      CommonsFacts.SELECTED_TESTING_FRAMEWORK.setValue(
          facts,
          Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5);
      listener.onProgressStart(
          CommonsFacts.SELECTED_TESTING_FRAMEWORK,
          new TestingFrameworkDetectorMessage(true, jupiter.get().toString()));
      return;
    }

    // Reached when the user asked for at least one supported framework but no detected version
    // matched; the requested names are joined with " or ", so two choices read "A or B".
    if (userSelection.isPresent()
        && userSelection.get().stream().anyMatch(JUnitVersion::isSupported)) {
      String requestedFrameworks =
          userSelection.get().stream()
              .map(JUnitVersion::toString)
              .collect(Collectors.joining(" or "));
      Set<JUnitVersion> frameworks = userSelection.get();
      // Picks one proposed dependency in priority order: Jupiter, then 4.7–4.12, then 4.13, else
      // the generic default.
      Dependency proposed = CommonsDefaults.TESTING_FRAMEWORK_RECOMMENDED_DEPENDENCY;
      if (frameworks.contains(JUnitVersion.JUnitJupiter5)) {
        proposed = CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY;
      } else if (frameworks.contains(JUnitVersion.JUnit4point7to12)) {
        // For 4.7–4.12 the proposal is junit:junit at the configured supported upper version, in
        // test scope.
        proposed = new Dependency("JUnit", "junit", "junit",
            Configuration2.junit4SupportedUpperVersion,
            DependencyScope.TEST);
      } else if (frameworks.contains(JUnitVersion.JUnit4point13)) {
        proposed = CommonsDefaults.JUNIT_RECOMMENDED_DEPENDENCY;
      }
      CommonsFacts.SELECTED_TESTING_FRAMEWORK
          .setError(
              facts,
              new BaseException(
                  new TestFrameworkNotAvailableMessage(
                      requestedFrameworks,
                      isGradle,
                      Collections.singletonList(proposed))));
      return;
    }

    // A detected but unsupported JUnit 4 is reported with the raw detected dependency and the
    // recommended JUnit dependency, and takes precedence over an unsupported Jupiter.
    if (junit4.isPresent() && !junit4.get().isSupported()) {
      CommonsFacts.SELECTED_TESTING_FRAMEWORK.setError(
          facts,
          new BaseException(
              new UnsupportedDependencyMessage(
                  isGradle,
                  ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT.getValue(facts).get(),
                  CommonsDefaults.JUNIT_RECOMMENDED_DEPENDENCY)));
      return;
    }
    // Same for an unsupported Jupiter API, proposing the recommended Jupiter dependency; if
    // neither version was detected, control falls to the missing-dependency error.
    if (jupiter.isPresent() && !jupiter.get().isSupported()) {
      CommonsFacts.SELECTED_TESTING_FRAMEWORK.setError(
          facts,
          new BaseException(
              new UnsupportedDependencyMessage(
                  isGradle,
                  ConfigKeys.DETECTED_TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(facts).get(),
                  CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY)));
      return;
    }

    // Missing testing framework.
    CommonsFacts.SELECTED_TESTING_FRAMEWORK
        .setError(
            facts,
            new BaseException(
                new MissingDependencyMessage(
                    isGradle,
                    Collections.singletonList(CommonsDefaults.TESTING_FRAMEWORK_RECOMMENDED_DEPENDENCY))));
  }
}
