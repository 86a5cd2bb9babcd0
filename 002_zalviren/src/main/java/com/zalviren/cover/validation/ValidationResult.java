/*
 * Carries one run's outcome as BuildOutputParser builds it: the exit value, compilation errors
 * keyed by normalized absolute path, an optional report folder, the command line, extra output
 * lines and failed test names. The methods read these fields without changing them.
 */
package com.zalviren.cover.validation;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

import com.zalviren.cover.logging.LogConfig;

/** Holds test validation results */
public class ValidationResult {
  public String getCommandLine() {
    return commandLine;
  }

  private static final Logger log = LogConfig.getLoggerFor(ValidationResult.class);

  private final Map<Path, List<String>> compilationErrors;
  private int exitValue;
  private final ReportFolder validationXmlResults;
  private final String commandLine;
  private final List<String> outputLines;
  private final List<String> testFailures;

  private static final Pattern classPathExtractPattern =
      Pattern.compile("(?<withoutExtension>.*).java");

  public ValidationResult(
      int exitValue,
      Map<Path, List<String>> errors,
      @Nullable ReportFolder validationXmlResults,
      boolean timedOut,
      String commandLine,
      List<String> outputLines,
      List<String> failedTests) {
    this.exitValue = exitValue;
    this.compilationErrors = errors;
    this.validationXmlResults = validationXmlResults;
    this.commandLine = commandLine;
    this.outputLines = outputLines;
    this.testFailures = failedTests;
  }

  /**
   * Applies the same absolute-and-normalize step used for the map keys, so "src/../src/Foo.java"
   * and the absolute path of that file both match.
   */
  public boolean hasCompilationErrorsFor(Path path) {
    return compilationErrors.containsKey(path.toAbsolutePath().normalize());
  }

  @Override
  public String toString() {
    return "exitValue: "
        + exitValue
        + "; compilation errors: {"
        + compilationErrors.entrySet().stream()
            .map(e -> e.getKey() + ":" + e.getValue())
            .collect(Collectors.joining("; "))
        + "}; test failures: {"
        + String.join(", ", testFailures)
        + "}; validationXMLResults: "
        + (validationXmlResults == null ? "null" : validationXmlResults.toString());
  }

  public List<String> getOutputLines() {
    return outputLines;
  }
}
