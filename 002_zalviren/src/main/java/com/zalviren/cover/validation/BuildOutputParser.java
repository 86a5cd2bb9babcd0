/*
 * Turns the captured output of a Gradle or Maven run into a ValidationResult. parse picks a branch
 * by build type. Each branch scrapes text lines with regular expressions to find three things:
 * compiler errors keyed by normalized absolute source path, names of failed tests, and the
 * directory of XML test reports. Maven also collects the names of failed goals. parseErrors is the
 * shared step that turns matching lines into the path-to-messages map, and build types other than
 * these two yield null.
 */
package com.zalviren.cover.validation;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

import com.zalviren.cover.commons.stream.Subscription;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.utils.OperatingSystem;
import com.zalviren.cover.utils.Strings;
import com.zalviren.dependency.build.BuildDependency;
import com.zalviren.dependency.result.BuildResult;

public class BuildOutputParser {
  private static final Logger log = LogConfig.getLoggerFor(BuildOutputParser.class);

  /**
   * Matches Maven compiler lines such as "[ERROR] /src/Foo.java:[12,5] cannot find symbol", giving
   * path "/src/Foo.java" and error "cannot find symbol"; line and column are matched but not
   * captured by name.
   */
  private static Pattern compilerErrorPattern =
      Pattern.compile("\\[ERROR\\] (?<path>.*):\\[([0-9]*),\\s*[0-9]*\\]\\s(?<error>.*)");
  /**
   * The goal group stops at the first space, so "[ERROR] Failed to execute goal g:a:1.0:test
   * (default-test) on project p" yields "g:a:1.0:test".
   */
  private static Pattern failedGoalPattern =
      Pattern.compile("\\[ERROR\\] Failed to execute goal (?<goal>[^ ]*)\\s.*");
  private static Pattern reportFolderPattern =
      Pattern.compile(
          "Please refer to (?<reportFolder>.*)"
              + "\\sfor the individual test results");

  /**
   * True for a line ending in ":compileTestJava FAILED", the Gradle task line showing that the
   * test sources did not compile.
   */
  private static final Predicate<String> compileTestFailedPredicate =
      Pattern.compile("^.*:compileTestJava FAILED$").asPredicate();

  /**
   * Matches javac-style lines such as "src/Foo.java:7: error: ';' expected", giving path
   * "src/Foo.java" and error " ';' expected", which parseErrors trims.
   */
  private static final Pattern javaErrorPattern =
      Pattern.compile("^(?<path>.*\\.java):(\\d+): error:(?<error>.*)$");

  /**
   * Only lines the pattern matches in full count, and the pattern must define the named groups
   * path and error.
   */
  private static Map<Path, List<String>> parseErrors(List<String> lines, Pattern pattern) {
    return lines.stream()
        .map(pattern::matcher)
        .filter(Matcher::matches)
        .collect(
            Subscription.toConcatenatedMap(
                m -> {
                  String pathString = m.group("path");
                  // On Windows a leading slash, as in "/C:/p/Foo.java", is dropped so the rest
                  // parses as "C:/p/Foo.java".
                  Path path =
                      (OperatingSystem.isWindows() && pathString.startsWith("/"))
                          ? Paths.get(pathString.substring(1))
                          : Paths.get(pathString);
                  // Keys are made absolute and normalized so hasCompilationErrorsFor can find them
                  // after applying the same step; relative paths resolve against the process
                  // working directory.
                  return path.toAbsolutePath().normalize();
                },
                m -> Collections.singletonList(m.group("error").trim())));
  }

  @Nullable
  public static ValidationResult parse(
      BuildDependency buildDependency, BuildResult buildResult, @Nullable String usedCommand) {
    switch (buildDependency.getType()) {
      case GRADLE:
        {
          Path path = buildDependency.getPath();
          Map<Path, List<String>> compilationErrors;
          List<String> testFailures;
          ReportFolder testReportXmlDir;
          // ANSI escapes are stripped before the check; when test compilation failed, only javac
          // errors from standard error are read, and there are no test failures and no report
          // folder.
          if (buildResult.standardOutput.stream()
              .map(Strings::stripAnsiEscapes)
              .anyMatch(compileTestFailedPredicate)) {
            compilationErrors = parseErrors(buildResult.standardError, javaErrorPattern);
            testFailures = Collections.emptyList();
            testReportXmlDir = null;
          } else {
            compilationErrors = Collections.emptyMap();

            final List<String> lines = buildResult.standardOutput;
            // For "com.example.FooTest > testBar() FAILED" the class group is "com.example.FooTest
            // > " and the method group is "testBar()".
            final Pattern testNamePattern =
                Pattern.compile("(?<class>([a-zA-Z0-9.$]+ > )+)+(?<method>[ a-zA-Z0-9()]+).* FAILED");
            // Matches any line that starts with four spaces, so here it acts as the test for an
            // indented line.
            final Pattern methodDetailsPattern =
                Pattern.compile("( {4})(?<classAndMethod>.*)(:(?<message>.*))?");
            // Needs at least eight leading spaces before "at"; "        at
            // com.example.FooTest.testBar(FooTest.java:12)" gives the frame
            // "com.example.FooTest.testBar".
            final Pattern stackTracePattern =
                Pattern.compile("( {4}){2,}at (.*//)?(?<classAndMethod>.*)\\(.*\\)");
            List<String> failingTestNameList = new ArrayList<>();
            // Nonzero while inside the indented block that follows a failing test line; stack
            // frames are only considered then.
            int stackTraceMode = 0;
            String currentClassAndMethod = null;
            String currentClass = null;
            for (String line : lines) {
              final Matcher testNameMatcher = testNamePattern.matcher(line);
              final Matcher stackTraceMatcher = stackTracePattern.matcher(line);
              final Matcher methodDetailsMatcher = methodDetailsPattern.matcher(line);
              // A new failing test or a non-indented line ends the current failure block
              if (testNameMatcher.matches() || !methodDetailsMatcher.matches()) {
                if (currentClassAndMethod != null) {
                  failingTestNameList.add(currentClassAndMethod);
                  currentClassAndMethod = null;
                  currentClass = null;
                }
              }

              if (testNameMatcher.matches()) {
                stackTraceMode = 1;
                // The first segment before " > " is the outer class name, used to pick stack
                // frames from that class.
                currentClass =
                    Arrays.stream(testNameMatcher.group("class").split(" > "))
                        .findFirst()
                        .orElse(null);
                // For the example line this is "com.example.FooTest.testBar()", which stays unless
                // a frame from the class replaces it.
                currentClassAndMethod =
                    testNameMatcher.group("class").replace(" > ", ".")
                        + testNameMatcher.group("method");
              } else if (!methodDetailsMatcher.matches()) {
                stackTraceMode = 0;
              } else if (stackTraceMode != 0 && stackTraceMatcher.matches()) {
                // Prefer the stack trace frame that belongs to the failing test class
                if (currentClass != null
                    && stackTraceMatcher.group("classAndMethod").contains(currentClass)) {
                  // Each later frame that contains the class name overwrites the earlier one, so
                  // the last such frame in the block wins.
                  currentClassAndMethod = stackTraceMatcher.group("classAndMethod");
                }
              }
            }
            // Records a block still open when the output ends.
            if (currentClassAndMethod != null) {
              failingTestNameList.add(currentClassAndMethod);
            }
            testFailures = failingTestNameList;
            // Try to find the test reports by scraping the message naming the XML results
            // directory, like:
            // Finished generating test XML results (0.061 secs) into: <dir>
            final Pattern reportFolderMessagePattern =
                Pattern.compile("Finished generating test XML results \\(.*?\\) into: (?<dir>.*)");
            // Only the first matching line is used; when no line matches, build/test-results/test
            // under the project path is used instead.
            Path outputReportXmlDir =
                buildResult.standardOutput.stream()
                    .map(reportFolderMessagePattern::matcher)
                    .filter(Matcher::matches)
                    .map(m -> m.group("dir"))
                    .map(Paths::get)
                    .findFirst()
                    // Default dir as last resort
                    .orElseGet(() -> path.resolve("build/test-results/test"));
            log.debug("Parsing test reports from default dir: {}", outputReportXmlDir);
            testReportXmlDir = new ReportFolder(outputReportXmlDir);
          }
          // The output-lines slot gets an empty list here, and the command defaults to "gradle
          // test" when none was given.
          return new ValidationResult(
              buildResult.exitCode,
              compilationErrors,
              testReportXmlDir,
              buildResult.timedOut,
              usedCommand == null ? "gradle test" : usedCommand,
              Collections.emptyList(),
              testFailures);
        }
      case MAVEN:
        {
          String commandLine = usedCommand == null ? "mvn test" : usedCommand;
          // Standard output comes first, then standard error, with ANSI escapes stripped, so
          // errors, failed goals and the report message are found in either stream.
          List<String> lines =
              Stream.concat(buildResult.standardOutput.stream(), buildResult.standardError.stream())
                  .map(Strings::stripAnsiEscapes)
                  .collect(Collectors.toList());
          Map<Path, List<String>> errors = parseErrors(lines, compilerErrorPattern);
          List<String> failedMojos =
              lines.stream()
                  .map(failedGoalPattern::matcher)
                  .filter(Matcher::matches)
                  .map(m -> m.group("goal"))
                  .collect(Collectors.toList());

          // Uses find rather than matches, so the message may sit anywhere in a line; the result
          // is null when no line has it.
          ReportFolder reportFolder =
              lines.stream()
                  .map(reportFolderPattern::matcher)
                  .filter(Matcher::find)
                  .map(m -> new ReportFolder(Paths.get(m.group("reportFolder"))))
                  .findAny()
                  .orElse(null);

          // For "[ERROR] com.example.FooTest  Time elapsed: 0.5 s  <<< FAILURE!" the name is
          // "com.example.FooTest"; it stops at the first character that is not a letter, digit,
          // dot or dollar, and at least two spaces must come before "Time elapsed".
          Pattern failedTestsPattern =
              Pattern.compile(
                  "\\[ERROR] (?<classAndMethod>[a-zA-Z0-9$.]*).*  Time elapsed.*<<< FAILURE!$");

          // Only standard output is searched for failed tests.
          List<String> failedTests =
              buildResult.standardOutput.stream()
                  .map(Strings::stripAnsiEscapes)
                  .map(failedTestsPattern::matcher)
                  .filter(Matcher::matches)
                  .map(m -> m.group("classAndMethod"))
                  .collect(Collectors.toList());

          // The failed goal names go into the constructor's output-lines slot.
          return new ValidationResult(
              buildResult.exitCode,
              errors,
              reportFolder,
              buildResult.timedOut,
              commandLine,
              failedMojos,
              failedTests);
        }
      default:
        return null;
    }
  }

  private static String toJvmDefine(Map.Entry<String, String> entry) {
    return String.format(" -D%s=%s", entry.getKey(), entry.getValue());
  }

  private static String toJvmDefineFlag(Map.Entry<String, String> entry) {
    return String.format(" -D%s=%s", entry.getKey(), entry.getValue());
  }
}
