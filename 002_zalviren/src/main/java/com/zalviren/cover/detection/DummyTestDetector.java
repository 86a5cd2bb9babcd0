/*
 * Runs a small bundled test through the project's build to check that tests compile and execute
 * there. detect first records a skipped error and returns when test validation is off, the
 * surefire version fact failed, the build is not local or the dummy test is to be skipped.
 * Otherwise it copies the resource named after getDetectorName() into the test output directory,
 * may invalidate the build, and runs either the build system or the user's validation command; the
 * copied file is deleted once the run ends, however it ends. The result then goes through
 * handleValidationResult and the Groovy, compilation and missing-class checks in turn. Each step
 * stops the chain once the reporter fact holds a result, and if none decides, an execution error
 * is recorded.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.validation.BuildOutputParser;
import com.zalviren.cover.validation.CommandRunner;
import com.zalviren.cover.validation.ValidationResult;
import com.zalviren.cover.commons.VisibleForTesting;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.i.Fact;
import com.zalviren.cover.commons.i.FactStore;
import com.zalviren.cover.commons.i.Rule;
import com.zalviren.cover.setup.ConfigKeys;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.detector.FactDetectionSkippedMessage;
import com.zalviren.cover.message.environment.BuildSystemMessage;
import com.zalviren.cover.message.environment.CustomValidationCommandMessage;
import com.zalviren.cover.message.environment.DummyTestCompilationMessage;
import com.zalviren.cover.message.environment.DummyTestExecutionMessage;
import com.zalviren.cover.message.environment.DummyTestTimeoutMessage;
import com.zalviren.cover.message.environment.FileWritingMessage;
import com.zalviren.cover.message.environment.MissingClassesMessage;
import com.zalviren.cover.message.environment.MissingJunitJupiterPatternFilterClassMessage;
import com.zalviren.cover.message.environment.TestCompiledAsGroovyMessage;
import com.zalviren.cover.message.internalexception.ResourceExtractionMessage;
import com.zalviren.dependency.build.BuildDependency;
import com.zalviren.dependency.result.BuildResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/** Base class for detectors related to Test execution */
public abstract class DummyTestDetector<T extends Fact<?>>
    extends FactDetector {
  /**
   * Limit given to both the build system run and the custom validation command: 240 seconds.
   */
  private static final Duration TIMEOUT = Duration.ofSeconds(240);
  private static final Logger LOG = LogConfig.getLoggerFor(DummyTestDetector.class);
  /**
   * Computed during construction by calling the subclass's getDetectorName(), before the
   * subclass's own fields are assigned, so that method must not rely on them; a name of
   * SampleCheck gives SampleCheck.java.
   */
  private final String detectorFileName = getDetectorName() + ".java";
  /**
   * Classpath resource the dummy test is copied from, e.g.
   * /com/zalviren/cover/configuration/detector/SampleCheck.java for the name above.
   */
  private final String resourcePath =
      "/com/zalviren/cover/configuration/detector/" + detectorFileName;

  /**
   * The three patterns must match whole output lines, the leading .* allowing any prefix, and
   * group 1 is the rest of the line after the marker: a line ending in
   * 'java.lang.NoClassDefFoundError: org/foo/Bar' yields org/foo/Bar.
   */
  private static final Pattern NO_CLASS_DEF_PATTERN =
      Pattern.compile(".*java\\.lang\\.NoClassDefFoundError: (.*)$");
  private static final Pattern CLASS_NOT_FOUND_PATTERN =
      Pattern.compile(".*java\\.lang\\.ClassNotFoundException: (.*)$");
  private static final Pattern NOT_FOUND_PATTERN = Pattern.compile(".*\\[NOT FOUND] (.*)$");
  private final CommandRunner runner;

  protected DummyTestDetector(
      final Rule.Dependencies dependencies, final CommandRunner commandRunner) {
    // Facts under providesValue are read with get() in detect, so they must hold values; of the
    // two under requires, detect only inspects the surefire version's error and falls back to null
    // for the validation command.
    super(
        dependencies
            .providesValue(
                CommonsFacts.SPECIFIED_TEST_OUTPUT_DIRECTORY,
                ConfigKeys.SPECIFIED_ENABLE_TEST_VALIDATION,
                ConfigKeys.SPECIFIED_IGNORE_STYLE_CHECKS,
                ConfigKeys.SELECTED_BUILD_SYSTEM,
                ConfigKeys.SPECIFIED_SKIP_DUMMY_TEST,
                ConfigKeys.DETECTED_JAVA_CLASS_VERSION_IS_SUFFICIENT)
            .requires(
                ConfigKeys.SELECTED_SUREFIRE_VERSION, CommonsFacts.SPECIFIED_VALIDATION_COMMAND));
    this.runner = commandRunner;
  }

  public abstract String getDetectorName();

  /**
   * Fact that detect records its errors on; once it holds a result, every remaining step is
   * skipped.
   */
  public abstract T getReporter();

  @Override
  public void detect(final FactStore ruleStorage, final ProgressListener listener) {
    if (!ConfigKeys.SPECIFIED_ENABLE_TEST_VALIDATION.getValue(ruleStorage).get()) {
      getReporter().setError(ruleStorage, new BaseException(new FactDetectionSkippedMessage()));
      return;
    }

    // A surefire version error that is itself a skip message lets detection go on; any other error
    // skips this detector.
    if (ConfigKeys.SELECTED_SUREFIRE_VERSION.getError(ruleStorage).isPresent()
        && !BaseException.messageInstanceOf(
            ConfigKeys.SELECTED_SUREFIRE_VERSION.getError(ruleStorage).get(),
            FactDetectionSkippedMessage.class)) {
      getReporter().setError(ruleStorage, new BaseException(new FactDetectionSkippedMessage()));
      return;
    }

    final BuildDependency buildDependency =
        ConfigKeys.SELECTED_BUILD_SYSTEM.getValue(ruleStorage).get();
    // Only a local build can be run here.
    if (!buildDependency.isLocal()) {
      getReporter().setError(ruleStorage, new BaseException(new FactDetectionSkippedMessage()));
      return;
    }
    if (ConfigKeys.SPECIFIED_SKIP_DUMMY_TEST.getValue(ruleStorage).get()) {
      getReporter().setError(ruleStorage, new BaseException(new FactDetectionSkippedMessage()));
      return;
    }

    final Path destDirectory =
        CommonsFacts.SPECIFIED_TEST_OUTPUT_DIRECTORY.getValue(ruleStorage).get();
    String initialValidationCommand =
        CommonsFacts.SPECIFIED_VALIDATION_COMMAND.getValue(ruleStorage).orElse(null);

    final boolean ignoreStyleCheck = ConfigKeys.SPECIFIED_IGNORE_STYLE_CHECKS.getValue(ruleStorage).get();
    boolean buildInstalled = buildDependency.isInstalled();

    // Destination of the dummy test, e.g. <output dir>/SampleCheck.java; removed again in the
    // finally block below.
    final Path outputFileName = destDirectory.resolve(detectorFileName);

    try (final InputStream resourceStream =
        DummyTestDetector.class.getResourceAsStream(resourcePath)) {
      // A missing resource is recorded rather than thrown, and the check after this try then stops
      // detect.
      if (resourceStream == null) {
        getReporter()
            .setError(ruleStorage, new BaseException(new ResourceExtractionMessage(resourcePath)));
      } else {
        // Create the parent directory of the dummy test if it does not exist yet
        final Path outputFileDirectory = outputFileName.getParent();
        if (outputFileDirectory != null && !Files.isDirectory(outputFileDirectory)) {
          Files.createDirectories(outputFileDirectory);
        }
        // REPLACE_EXISTING overwrites a file left by an earlier run instead of failing.
        Files.copy(resourceStream, outputFileName, StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException e) {
      getReporter()
          .setError(ruleStorage, new BaseException(new FileWritingMessage(outputFileName, e)));
    }
    // Stops if extracting or writing the resource recorded an error, before anything is run.
    if (getReporter().getResult(ruleStorage).isPresent()) {
      return;
    }

    final BuildResult buildResult;
    try {
      // An installed build is invalidated unless style checks are ignored
      if (!ignoreStyleCheck && buildInstalled) {
        try {
          // A BaseException from invalidating is recorded and ends detect, while the finally block
          // still deletes the dummy test.
          buildDependency.invalidate();
        } catch (BaseException be) {
          getReporter().setError(ruleStorage, be);
        }
        if (getReporter().getResult(ruleStorage).isPresent()) {
          return;
        }
      }

      try {
        if (initialValidationCommand == null) {
          // Without a validation command the dummy test is run through the build system
          buildResult = buildDependency.resolve(TIMEOUT, Collections.emptyMap(), getDetectorName());
        } else {
          // Otherwise the user's validation command is run
          String validationCommand =
              buildDependency.format(initialValidationCommand, getDetectorName());
          LOG.info(LogConfig.verboseMarker(), "Executing {}", validationCommand);
          // Runs the formatted command at the build's path under the same timeout.
          buildResult = runner.runCommand(buildDependency.getPath(), validationCommand, TIMEOUT);
        }
      } catch (Exception e) {
        // The runners throw these undeclared (@SneakyThrows); anything else goes on unchanged.
        if (!(e instanceof IOException || e instanceof InterruptedException)) {
          throw e;
        }
        // Failures are reported by route: the build system case with its own message, the custom
        // case with the command as the user gave it, before formatting.
        if (initialValidationCommand == null) {
          getReporter()
              .setError(ruleStorage, new BaseException(new BuildSystemMessage(e)));
        } else {
          getReporter()
              .setError(
                  ruleStorage,
                  new BaseException(
                      new CustomValidationCommandMessage(initialValidationCommand, e)));
        }
        return;
      }
    } finally {
      // we ought to clean up the dummy test
      deleteFile(ruleStorage, outputFileName);
    }
    // Also catches an error that deleteFile recorded in the finally block.
    if (getReporter().getResult(ruleStorage).isPresent()) {
      return;
    }

    // Ensure the specialization is satisfied
    handleValidationResult(ruleStorage, buildResult);
    if (getReporter().getResult(ruleStorage).isPresent()) {
      return;
    }

    // initialValidationCommand is null when the build system ran the test.
    ValidationResult parsedOutput = BuildOutputParser.parse(buildDependency, buildResult, initialValidationCommand);
    assert parsedOutput != null
        : "validation result is null indicating that we have an unsupported/unknown build system";
    buildResult.logOutput(buildDependency.getType().toString());
    // Each check records its error on the reporter, and the first one that does ends the chain.
    runChecks(ruleStorage, listener, buildDependency, outputFileName, buildResult, parsedOutput);
    if (getReporter().getResult(ruleStorage).isPresent()) {
      return;
    }

    // No check decided, so an exception captured by the run picks the message: a BaseException is
    // passed on unchanged, and a TimeoutException is wrapped in the timeout message with the
    // original kept as cause.
    final Optional<Throwable> exception = buildResult.exception;
    if (exception.isPresent()) {
      if (exception.get() instanceof BaseException) {
        getReporter().setError(ruleStorage, exception.get());
        return;
      } else if (exception.get() instanceof TimeoutException) {
        BaseException baseException =
            new BaseException(new DummyTestTimeoutMessage(buildDependency.getType().name()));
        baseException.initCause(exception.get());
        getReporter().setError(ruleStorage, baseException);
        return;
      }
    }
    // Any other outcome, including a run that captured no exception, is reported as a generic
    // execution failure naming the build type.
    getReporter()
        .setError(
            ruleStorage,
            new BaseException(new DummyTestExecutionMessage(buildDependency.getType().name())));
  }

  @VisibleForTesting
  private void deleteFile(final FactStore store, final Path fileName) {
    try {
      // A file already gone is a no-op; an IOException is recorded on the reporter, which detect
      // checks right after the finally block.
      Files.deleteIfExists(fileName);
    } catch (final IOException e) {
      getReporter().setError(store, e);
    }
  }

  /**
   * Subclass hook run on the raw build result before its output is parsed; recording any result on
   * the reporter ends detect there.
   */
  protected abstract void handleValidationResult(final FactStore store, BuildResult buildResult);

  protected void runChecks(
      FactStore ruleStorage,
      ProgressListener listener,
      final BuildDependency buildDependency,
      final Path testFileLocation,
      BuildResult buildResult,
      ValidationResult parsedOutput) {
    // Order matters: a Groovy compilation is reported before test compilation errors, and both
    // before missing classes.
    checkGroovyCompilation(ruleStorage, buildDependency, buildResult, parsedOutput);
    if (getReporter().getResult(ruleStorage).isPresent()) {
      return;
    }

    checkTestCompilation(ruleStorage, buildDependency, testFileLocation, buildResult, parsedOutput);
    if (getReporter().getResult(ruleStorage).isPresent()) {
      return;
    }

    checkMissingClasses(ruleStorage, buildDependency, buildResult);
  }

  protected final void checkGroovyCompilation(
      final FactStore ruleStorage,
      final BuildDependency buildDependency,
      BuildResult buildResult,
      final ValidationResult result) {
    // Uses the first parsed output line naming the org.codehaus.gmavenplus package; the error
    // carries that line, the build type, the command line and the raw standard output.
    final Optional<String> failedCompliationLine =
        result
            .getOutputLines()
            .stream()
            .filter(line -> line.contains("org.codehaus.gmavenplus"))
            .findFirst();
    failedCompliationLine.ifPresent(
        line ->
            getReporter()
                .setError(
                    ruleStorage,
                    new BaseException(
                        new TestCompiledAsGroovyMessage(
                            line,
                            buildDependency.getType().toString(),
                            result.getCommandLine(),
                            buildResult.standardOutput))));
  }

  /**
   * In the case that the dummy test couldn't be compiled we let the user know.
   */
  protected final void checkTestCompilation(
      FactStore ruleStorage,
      final BuildDependency buildDependency,
      Path testFileLocation,
      BuildResult buildResult,
      final ValidationResult result) {
    // Compilation errors in other files don't count, only those the parsed output ties to the
    // dummy test's path.
    if (result.hasCompilationErrorsFor(testFileLocation)) {
      getReporter()
          .setError(
              ruleStorage,
              new BaseException(
                  new DummyTestCompilationMessage(
                      buildDependency.getType().toString(),
                      result.getCommandLine(),
                      buildResult.standardOutput)));
    }
  }

  static Set<String> extractMissingClasses(final BuildResult buildResult) {
    // Names are merged in pattern order NoClassDefFoundError, ClassNotFoundException, [NOT FOUND],
    // and the LinkedHashSet keeps first-seen order and drops repeats, so output with both
    // '...NoClassDefFoundError: a/B' and '...ClassNotFoundException: a/B' yields a/B once.
    Set<String> classes = new LinkedHashSet<>();
    Function<Pattern, Set<String>> toClassNames =
        p ->
            buildResult
                .standardOutput
                .stream()
                .map(p::matcher)
                .filter(Matcher::matches)
                .map(m -> m.group(1))
                .collect(CollectorUtils.toLinkedSet());
    classes.addAll(toClassNames.apply(NO_CLASS_DEF_PATTERN));
    classes.addAll(toClassNames.apply(CLASS_NOT_FOUND_PATTERN));
    classes.addAll(toClassNames.apply(NOT_FOUND_PATTERN));
    return classes;
  }

  protected final void checkMissingClasses(
      FactStore ruleStorage, BuildDependency buildDependency, BuildResult buildResult) {
    // The JUnit filter check below takes priority: if it records an error, these classes are not
    // reported.
    Set<String> missingClasses = extractMissingClasses(buildResult);
    checkJunitPatternFilter(ruleStorage, buildDependency, buildResult.standardOutput);
    if (getReporter().getResult(ruleStorage).isPresent()) {
      return;
    }
    reportMissingClasses(ruleStorage, missingClasses);
  }

  private void checkJunitPatternFilter(
      FactStore ruleStorage,
      BuildDependency buildDependency,
      final Collection<String> outputLines) {
    // Any output line naming the JUnit Platform ClassNamePatternFilterUtils class triggers a
    // dedicated error naming the build type.
    if (outputLines
        .stream()
        .anyMatch(line -> line.contains("org/junit/platform/commons/util/ClassNamePatternFilterUtils"))) {
      getReporter()
          .setError(
              ruleStorage,
              new BaseException(
                  new MissingJunitJupiterPatternFilterClassMessage(buildDependency.getType().name())));
    }
  }

  private void reportMissingClasses(final FactStore store, final Set<String> missingClasses) {
    // An empty set records nothing, so detect goes on to its own exception handling.
    if (missingClasses.isEmpty()) {
      return;
    }
    // Copied into a list in the set's first-seen order.
    getReporter()
        .setError(
            store,
            new BaseException(new MissingClassesMessage(new ArrayList<>(missingClasses))));
  }
}
