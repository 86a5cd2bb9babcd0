/*
 * Finds the JUnit Jupiter launcher by running the dummy-test build inherited from
 * DummyTestDetector and reading its results. detect skips the work with an error when Jupiter test
 * execution failed to detect; otherwise it defers to the superclass. handleValidationResult reads
 * a build that exited with zero, while runChecks works through compile errors, missing classes and
 * printed paths. Both look in standard output for launcher paths printed between (diffblue)
 * markers, and each step in runChecks stops once the launcher fact holds a value or an error.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.validation.CommandRunner;
import com.zalviren.cover.validation.TestFrameworkInfo;
import com.zalviren.cover.validation.ValidationResult;
import com.zalviren.cover.commons.VisibleForTesting;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.BasicProgressInfoMessage;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.environment.MissingLauncherTestResultMessage;
import com.zalviren.cover.message.environment.UnexpectedJunitLauncherPathMessage;
import com.zalviren.cover.messages.Messages2;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.utils.ShellFamily;
import com.zalviren.dependency.build.BuildDependency;
import com.zalviren.dependency.result.BuildResult;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * {@link FactDetector} for finding the JUnit 5 launcher used by the application's build.
 */
public class JunitLauncherDetector extends DummyTestDetector<Fact<TestFrameworkInfo>> {

  private static final Fact<TestFrameworkInfo> defaultFact = ConfigKeys.DETECTED_JUNIT_JUPITER_LAUNCHER;

  /**
   * Initialize a launcher detector.
   */
  public JunitLauncherDetector() {
    // The public constructor reports to DETECTED_JUNIT_JUPITER_LAUNCHER and runs commands through
    // the system's shell family.
    this(defaultFact, new CommandRunner(ShellFamily.ofSystem()));
  }

  @VisibleForTesting
  private JunitLauncherDetector(final Fact<TestFrameworkInfo> fact, final CommandRunner commandRunner) {
    super(builder().provides(fact)
        .requires(ConfigKeys.DETECTED_TESTS_EXECUTE_WITH_JUNIT_JUPITER), commandRunner);
  }

  @Override
  public final String getDetectorName() {
    return "DummyJUnitJupiterLauncherDiffblueTest";
  }

  @Override
  public final Fact<TestFrameworkInfo> getReporter() {
    return defaultFact;
  }

  @Override
  public final void detect(final FactStore store, final ProgressListener listener) {

    // Any error on the Jupiter fact marks this fact as skipped, and the build is not run.
    final Optional<?> jupiterError = ConfigKeys.DETECTED_TESTS_EXECUTE_WITH_JUNIT_JUPITER.getError(store);
    if (jupiterError.isPresent()) {
      defaultFact.setError(store, new BaseException(new FactDetectionSkippedMessage()));
      return;
    }

    super.detect(store, listener);
  }

  @Override
  protected final void handleValidationResult(final FactStore store, final BuildResult buildResult) {

    // A non-zero exit leaves the fact unset here.
    if (buildResult.exitCode != 0) {
      return;
    }

    final List<String> paths = this.filterDiffblueNames(buildResult.standardOutput);
    if (paths.size() != 1) {
      // Only a single reported launcher path is conclusive
      return;
    }

    // With exactly one match, for example a line "x (diffblue)/opt/l.jar(/diffblue)" gives
    // /opt/l.jar, and that path becomes the launcher location.
    final String path = paths.get(0);
    defaultFact.setValue(store, new TestFrameworkInfo(Paths.get(path)));
    assert defaultFact.getResult(store).isPresent() : "The launcher detected fact should be set by now";
  }

  /**
   * Extracts the values enclosed in {@code (diffblue)} markers from the given lines.
   */
  @VisibleForTesting
  private List<String> filterDiffblueNames(final List<String> lines) {
    // Pattern.matches needs the whole line to match, so only lines holding both markers are kept;
    // because the groups are greedy, a line with two marker pairs yields only the text inside the
    // last pair.
    final List<String> values =
        lines.stream().filter(k -> Pattern.matches(".*\\(diffblue\\)(.*)\\(/diffblue\\).*", k))
            .map(k -> k.replaceAll(".*\\(diffblue\\)(.*)\\(/diffblue\\).*", "$1"))
            .collect(Collectors.toList());
    return values;
  }

  @Override
  protected final void runChecks(FactStore store, ProgressListener listener,
      BuildDependency dependency, Path testFileLocation, BuildResult buildResult,
      ValidationResult validationResult) {
    checkGroovyCompilation(store, dependency, buildResult, validationResult);
    if (defaultFact.getResult(store).isPresent()) {
      // the detection has already concluded
      return;
    }

    checkTestCompilation(store, dependency, testFileLocation, buildResult, validationResult);
    if (defaultFact.getResult(store).isPresent()) {
      // the detection has already concluded
      return;
    }

    final Set<String> missing = extractMissingClasses(buildResult);
    final List<String> paths = this.filterDiffblueNames(buildResult.standardOutput);
    // When no path was printed and org.junit.platform.launcher.Launcher is among the missing
    // classes, the build dependency's cached path is stored as the launcher location; a
    // BaseException from getCachedPath or the listener becomes the fact's error.
    if (paths.isEmpty() && missing.contains("org.junit.platform.launcher.Launcher")) {
      try {
        listener.onProgressEnd(defaultFact, new BasicProgressInfoMessage(Messages2.LAUNCHER_DETECTION_STARTED));

        defaultFact.setValue(store, new TestFrameworkInfo(dependency.getCachedPath()));

        listener.onProgressEnd(defaultFact, new BasicProgressInfoMessage(Messages2.LAUNCHER_DETECTION_FINISHED));
      } catch (final BaseException e) {
        defaultFact.setError(store, e);
      }

    }

    if (defaultFact.getResult(store).isPresent()) {
      // the detection has already concluded
      return;
    }

    // Nothing missing and nothing printed leaves no evidence, so the fact fails with a message
    // carrying no path.
    if (missing.isEmpty() && paths.isEmpty()) {
      defaultFact.setError(store, new BaseException(new MissingLauncherTestResultMessage(null)));
    }

    if (defaultFact.getResult(store).isPresent()) {
      // the detection has already concluded
      return;
    }

    // The error names the build dependency type and lists every path found; for example, two
    // printed jars give a two-element list.
    if (paths.size() > 1) {
      // several launcher paths were reported
      defaultFact.setError(store, new BaseException(
          new UnexpectedJunitLauncherPathMessage(dependency.getType().name(), paths)));
    }

    if (defaultFact.getResult(store).isPresent()) {
      // the detection has already concluded
      return;
    }

    // Reached only when exactly one path was printed, or when no path was printed and classes
    // other than the Launcher are missing; the superclass then judges the missing classes.
    super.checkMissingClasses(store, dependency, buildResult);
  }

}
