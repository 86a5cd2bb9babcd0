/*
 * Runs Maven through the Maven Invoker against the project's pom.xml to run tests, read the class
 * path, evaluate expressions and locate the JUnit Platform launcher jar. Every invocation goes
 * through runMaven, which fills an InvocationRequest from this instance's environment, settings
 * file and Java home. It then calls executeRequest, which picks the Maven installation, captures
 * the invoker's debug lines, runs Maven with ambiguous commands allowed and packs the outcome into
 * a BuildResult. runMavenOrThrow turns a non-zero exit into an exception, while doResolve and
 * getCachedPath judge results themselves.
 */
package com.zalviren.dependency.maven;

import com.zalviren.cover.commons.VisibleForTesting;
import com.zalviren.cover.commons.dependency.DependencyResolver;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.coveragereport.NoCoverageReportMessage;
import com.zalviren.cover.message.environment.BuildSystemMessage;
import com.zalviren.cover.message.environment.LauncherDownloadMessage;
import com.zalviren.cover.message.environment.NoDependenciesMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.utils.Configuration2;
import com.zalviren.dependency.build.BuildDependency;
import com.zalviren.dependency.build.BuildSystem;
import com.zalviren.dependency.result.BuildResult;
import com.zalviren.dependency.i18n.Messages;
import com.vdurmont.semver4j.Semver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.shared.invoker.DefaultInvocationRequest;
import org.apache.maven.shared.invoker.DefaultInvoker;
import org.apache.maven.shared.invoker.InvocationRequest;
import org.apache.maven.shared.invoker.InvocationResult;
import org.apache.maven.shared.invoker.Invoker;
import org.apache.maven.shared.invoker.MavenInvocationException;
import org.apache.maven.shared.utils.cli.CommandLineTimeOutException;
import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Builds a target POM file.
 */
public class MavenBuildTool extends BuildDependency {
  private static final Properties pluginVersions = new Properties();

  static {
    // This runs once at class load. If the resource cannot be read, the BaseException escapes the
    // static initializer, so the JVM reports an ExceptionInInitializerError and the class cannot
    // be used.
    try (final InputStream stream = MavenBuildTool.class
            .getResourceAsStream("/com/zalviren/maven-plugin-versions.properties")) {
      pluginVersions.load(stream);
    } catch (IOException ioException) {
      throw new BaseException(new UnexpectedMessage("Failed to extract maven-plugin-versions.properties"));
    }
  }

  /**
   * Static initializers run in source order, so these lookups must stay below the block that loads
   * pluginVersions. The goal strings below embed them, as in
   * org.apache.maven.plugins:maven-help-plugin:<version>:evaluate.
   */
  private static String mavenHelpVersion = pluginVersions.getProperty("maven-help-plugin");
  private static String mavenDependencyVersion = pluginVersions.getProperty("maven-dependency-plugin");

  /** Evaluates an expression specified via the `expression` property. */
  private static final String evaluateGoal = String.format("%s:%s:%s:evaluate",
    "org.apache.maven.plugins",
    "maven-help-plugin", mavenHelpVersion);

  /**
   * Builds the Java classpath of the project.
   */
  private static final String buildClassPathGoal = String.format("%s:%s:%s:build-classpath",
    "org.apache.maven.plugins",
    "maven-dependency-plugin",
    mavenDependencyVersion);

  /**
   * Writes the effective POM of the project.
   */
  private static final String dumpEffectivePomGoal = String.format("%s:%s:%s:effective-pom",
    "org.apache.maven.plugins",
    "maven-help-plugin", mavenHelpVersion);

  private static final String[] dependencyGoals = new String[] {buildClassPathGoal, evaluateGoal};

  /** System property that allows ambiguous commands when starting processes. */
  public static final String ALLOW_AMBIGUOUS_COMMANDS = "jdk.lang.Process.allowAmbiguousCommands";

  private static final Logger logger = LogConfig.getLoggerFor(MavenBuildTool.class);
  private static final Marker marker = LogConfig.verboseMarker();

  private static final Path testClassesDir = Paths.get("target", "test-classes");
  private static final String jacocoVersion = pluginVersions.getProperty("jacoco-maven-plugin");

  private PomPaths pomPaths;
  private Path projectDir;
  private Path pomFile;
  private Map<String, String> shellEnvironment;
  private boolean skipChecks;
  private Path userSettingsFile;
  private Optional<Semver> version;
  private Optional<Path> mavenHome;
  private Optional<Path> mavenExecutable;

  /**
   * A build of the project in projectDir (its pom.xml), run with the given Maven or the one the
   * Invoker finds.
   */
  public MavenBuildTool(Path projectDir, Map<String, String> shellEnvironment, boolean skipChecks,
      Path userSettingsFile, Optional<Semver> version, Optional<Path> mavenHome,
      Optional<Path> mavenExecutable) {
    this.projectDir = projectDir;
    // The POM is always projectDir/pom.xml, and every request built by runMaven points at this
    // file.
    this.pomFile = projectDir.resolve("pom.xml");
    this.shellEnvironment = shellEnvironment;
    this.skipChecks = skipChecks;
    this.userSettingsFile = userSettingsFile;
    this.version = version;
    this.mavenHome = mavenHome;
    this.mavenExecutable = mavenExecutable;
  }

  @Override
  public final BuildSystem getType() {
    return BuildSystem.MAVEN;
  }

  @Override
  public final Optional<Semver> getVersion() {
    return this.version;
  }

  @Override
  public final Path getPath() {
    return this.projectDir;
  }

  /**
   * Evaluates a Maven expression using the help plugin.
   *
   * @param expression dotted expression to evaluate
   * @return a list with the result of the expression evaluation in each line,
   *     each occurance on its own line
   */
  @SneakyThrows
  private List<String> evaluateExpression(String expression) {
    final OutputCollector out = new OutputCollector();
    final Properties properties = new Properties();
    // The expression doubles as the temp-file prefix. The help plugin is told, through the output
    // property, to write its answer to this file, and the file's lines are returned as the result.
    final Path tmpLoc = Files.createTempFile(expression, ".tmp");
    properties.setProperty("expression", expression);
    properties.setProperty("output", tmpLoc.toString());
    try {
      this.runMavenOrThrow(out, properties, false, false, evaluateGoal);
      return Files.readAllLines(tmpLoc);
    } finally {
      // Cleanup. If intial read fails, delete temporary file anyway.
      Files.delete(tmpLoc);
    }
  }

  /**
   * The project's class path (its dependencies with their scopes' closure), as the dependency
   * plugin builds it.
   */
  @SneakyThrows
  public final List<Path> getClasspath() {
    final Path classpathFile = Files.createTempFile("classpath", ".tmp");
    final Properties properties = new Properties();
    properties.setProperty("mdep.outputFile", classpathFile.toString());
    try {
      this.runMavenOrThrow(new OutputCollector(), properties, false, false, buildClassPathGoal);
      final List<Path> classpath = new ArrayList<>();
      // The file contents are trimmed and split on the platform path separator (':' on Unix), and
      // empty pieces are skipped. So 'a.jar:b.jar' followed by a newline gives two paths, and an
      // empty file gives an empty list.
      for (String entry : new String(Files.readAllBytes(classpathFile)).trim().split(File.pathSeparator)) {
        if (!entry.isEmpty()) {
          classpath.add(toPath(entry));
        }
      }
      return classpath;
    } finally {
      Files.delete(classpathFile);
    }
  }

  /**
   * Run the specific Maven command.
   *
   * @param out the stdout output collector
   * @param properties the Maven properties to set when executing
   * @param goals the maven goals to execute
   */
  @VisibleForTesting
  private void runMavenOrThrow(
      final OutputCollector out,
      final Properties properties,
      boolean recursive,
      boolean toolsJar,
      String... goals) {
    // This runs with the NO_WAIT timeout and passes false for the flag that executeRequest
    // receives as ignoreErrors, so the invoker's debug lines are collected and logged.
    final BuildResult result = this.runMaven(out, properties, recursive, NO_WAIT, false, goals);
    // Only the exit code decides failure. The thrown message carries the exit code, the collected
    // stdout and the standard error lines, plus the command captured by executeRequest or an empty
    // string.
    if (!result.isSuccess()) {
      String msg =
          MessageFormat.format(
              Messages.maven_invocation_failed, result.exitCode, out.getOutput(), result.standardError);
      throw new BaseException(
          new BuildSystemMessage(msg, result.command.orElse(""), result.exitCode));
    }
  }

  private static Path javaHome() {
    // The configured environment variable wins over the running JVM's java.home. One pair of
    // surrounding single quotes is stripped first, then one pair of double quotes, so '/opt/jdk'
    // with its quotes becomes /opt/jdk. A value quoted on only one side is kept as it is.
    String javaHomeValue =
        System.getenv(Configuration2.javaHomeEnvvar);
    if (javaHomeValue != null) {
      javaHomeValue = StringUtils.unwrap(StringUtils.unwrap(javaHomeValue, '\''), '"');
    } else {
      javaHomeValue = System.getProperty("java.home");
    }
    return Paths.get(javaHomeValue);
  }

  private BuildResult runMaven(
      final OutputCollector out,
      final Properties properties,
      boolean recursive,
      final Duration timeout,
      boolean useGlobalSettings,
      String... goals) {

    final OutputCollector err = new OutputCollector();
    final InvocationRequest request = new DefaultInvocationRequest();
    for (Map.Entry<String, String> e : this.shellEnvironment.entrySet()) {
      request.addShellEnvironment(e.getKey(), e.getValue());
    }
    request.setPomFile(this.pomFile.toFile());
    request.setProperties(properties);
    request.setGoals(Arrays.asList(goals));
    // Batch mode keeps Maven from prompting. executeRequest later casts both handlers set here
    // back to OutputCollector, so they must stay OutputCollector instances.
    request.setBatchMode(true);
    request.setOutputHandler(out);
    request.setErrorHandler(err);
    request.setRecursive(recursive);
    // The Duration is cut to whole seconds and cast to int, so fractions are dropped;
    // Duration.ofSeconds(30) becomes 30.
    request.setTimeoutInSeconds((int) timeout.getSeconds());
    request.setJavaHome(javaHome().toFile());
    // If the settings file does not exist, the request carries no user settings file at all.
    if (Files.exists(this.userSettingsFile)) {
      request.setUserSettingsFile(this.userSettingsFile.toFile());
    }
    // The last argument reaches executeRequest as its ignoreErrors flag. Every call to runMaven in
    // this class passes false.
    return MavenBuildTool.executeRequest(request, this.mavenHome, this.mavenExecutable, useGlobalSettings);
  }

  /**
   * Run Maven with provided parameters.
   *
   * @param request maven request
   * @param mavenHome optional path to Maven home
   * @param mavenExecutable optional path to Maven executable
   * @return {@link BuildResult} of the invocation
   */
  private static BuildResult executeRequest(
          InvocationRequest request,
          Optional<Path> mavenHome,
          Optional<Path> mavenExecutable,
          boolean ignoreErrors) {
    final Invoker invoker = new DefaultInvoker();
    if (mavenHome.isPresent()) {
      invoker.setMavenHome(mavenHome.get().toFile());
    }
    // A given executable overrides any home set just above. Its parent directory becomes the Maven
    // home, or the current directory when it has no parent, so /opt/maven/bin/mvn yields the home
    // /opt/maven/bin.
    if (mavenExecutable.isPresent()) {
      File baseDir = Optional.ofNullable(mavenExecutable.get().getParent())
              .map(Path::toFile)
              .orElse(new File("."));
      invoker.setMavenHome(baseDir);
      invoker.setMavenExecutable(mavenExecutable.get().toFile());
    }
    // Send all build output lines to the INFO log
    List<String> outputLines = new ArrayList<>();
    // While ignoreErrors is false, the listener saves each debug message and echoes it at INFO.
    // These saved lines are replayed on failure and searched for the executed command.
    invoker.setLogger(
        new ForwardingInvokerLogger(
            invoker.getLogger(),
            line -> {
              if (!ignoreErrors) {
                outputLines.add(line);
                logger.info(marker, "Maven {}", line);
              }
            }));

    final InvocationResult result;
    final BuildResult buildResult;
    // The guard sets the ambiguous-commands property only around execute and restores it on every
    // exit, including when execute throws.
    try (AmbiguousCommandsGuard ignored = new AmbiguousCommandsGuard()) {
      result = invoker.execute(request);
    } catch (MavenInvocationException mavenInvocationException) {
      // An invocation that could not run is reported as exit code 1, not timed out, with whatever
      // both collectors captured. It returns before the command lookup, so the command stays
      // empty.
      buildResult =
          new BuildResult(
              1,
              mavenInvocationException,
              ((OutputCollector) request.getOutputHandler(null)).getLines(),
              ((OutputCollector) request.getErrorHandler(null)).getLines(),
              false);
      buildResult.logOutput(BuildSystem.MAVEN.toString());
      if (!ignoreErrors) {
        outputLines.forEach(line -> logger.info(marker, "Maven {}", line));
      }
      return buildResult;
    }

    final Exception executionException;
    final boolean timedOut;

    // A timeout is recognised only by the type of the execution exception. It is wrapped in a new
    // exception whose message lists the goals joined by spaces, and timedOut is set.
    if (result.getExecutionException() instanceof CommandLineTimeOutException) {
      String message =
          MessageFormat.format(Messages.maven_goal_timeout, String.join(" ", request.getGoals()));
      executionException = new Exception(message, result.getExecutionException());
      timedOut = true;
    } else {
      executionException = result.getExecutionException();
      timedOut = false;
    }
    buildResult =
        new BuildResult(
            result.getExitCode(),
            executionException,
            ((OutputCollector) request.getOutputHandler(null)).getLines(),
            ((OutputCollector) request.getErrorHandler(null)).getLines(),
            timedOut);
    buildResult.logOutput(BuildSystem.MAVEN.toString());

    // On a non-zero exit, the first saved line containing 'Executing: ' becomes the command with
    // that text removed; 'Executing: mvn -B test' gives 'mvn -B test'. With no such line, or with
    // ignoreErrors set, the command is an empty string.
    if (buildResult.exitCode != 0) {
      if (!ignoreErrors) {
        outputLines.forEach(line -> logger.info(marker, "Maven command {}", line));
      }
      buildResult.setCommand(
          outputLines.stream()
              .filter(line -> line.contains("Executing: "))
              .map(line -> line.replace("Executing: ", ""))
              .findFirst()
              .orElse(""));
    }

    return buildResult;
  }

  /**
   * Builds the sources using Maven.
   */
  @Override
  protected final BuildResult doResolve(
      Duration timeout,
      Map<String, String> additionalProperties,
      @Nullable String testFilter,
      boolean preferOffline,
      boolean useGlobalSettings) {
    final Properties properties = new Properties();
    properties.putAll(additionalProperties);
    if (this.skipChecks) {
      properties.setProperty("spring-javaformat.skip", Boolean.TRUE.toString());
      properties.setProperty("checkstyle.skip", Boolean.TRUE.toString());
      properties.setProperty("spotless.check.skip", Boolean.TRUE.toString());
      properties.setProperty("license.skip", Boolean.TRUE.toString());
    }
    if (testFilter != null) {
      properties.setProperty("test", testFilter);
    }
    final List<String> goals = new ArrayList<>();
    // The formatter goal runs only when offline is preferred and checks are not skipped, and it is
    // always placed before test.
    if (preferOffline && !this.skipChecks) {
      goals.add("spring-javaformat:apply");
    }

    goals.add("test");

    final OutputCollector out = new OutputCollector();

    // This runs recursively with the caller's timeout and returns the result unchecked, leaving
    // the caller to judge success.
    return this.runMaven(
        out, properties, true, timeout, false, goals.toArray(new String[0]));
  }

  @Override
  public final boolean isLocal() {
    return true;
  }

  @Override
  public final void invalidate() {
    // Nothing to invalidate.
  }

  @Override
  public final boolean isInstalled() {
    return false;
  }

  /**
   * Locates the JUnit Platform launcher jar matching the project's JUnit
   * version in the local Maven repository, downloading it if it is missing.
   */
  @Override
  public final Path getCachedPath() {
    // dependency:tree runs with a fixed 30-second timeout. Its standard output is where the JUnit
    // Platform version is looked up.
    final BuildResult dependencyTree =
        this.runMaven(
            new OutputCollector(),
            new Properties(),
            false,
            Duration.ofSeconds(30),
            false,
            new String[] {"dependency:tree"});
    // This fails on a non-zero exit and also on a zero exit that carries an exception.
    if (!dependencyTree.isSuccess() || dependencyTree.exception.isPresent()) {
      throw new BaseException(
          new NoDependenciesMessage(
              BuildSystem.MAVEN.name(), dependencyTree.exception.orElse(null)));
    }

    String junitVersion =
        DependencyResolver.JUNIT_PLATFORM.findVersion(dependencyTree.standardOutput, false);
    String jarName = String.format("junit-platform-launcher-%s.jar", junitVersion);

    String localRepositoryDir;
    try {
      // The local repository must come back as exactly one line. Both the IOException from this
      // check and an IOException rethrown by evaluateExpression become a BuildSystemMessage. A
      // failed Maven run propagates as its own BaseException.
      List<String> lines = this.evaluateExpression("settings.localRepository");
      if (lines.size() != 1) {
        String msg = MessageFormat.format(Messages.single_line_expected, lines.size());
        throw new IOException(msg);
      }
      localRepositoryDir = lines.get(0);
    } catch (IOException ioException) {
      throw new BaseException(new BuildSystemMessage(ioException));
    }

    // The path follows the repository layout of group directories, artifact, version and file.
    // Version 1.9.2 gives
    // <repo>/org/junit/platform/junit-platform-launcher/1.9.2/junit-platform-launcher-1.9.2.jar.
    Path jarPath =
        Paths.get(
            localRepositoryDir,
            "org",
            "junit",
            "platform",
            "junit-platform-launcher",
            junitVersion,
            jarName);
    if (!Files.exists(jarPath)) {
      // The whole dependency:get command, including its -Dartifact option, is passed as one goal
      // string with a 120-second timeout. Only a non-zero exit counts as a failed download.
      final String downloadGoal =
          String.format(
              "dependency:get -Dartifact=org.junit.platform:junit-platform-launcher:%s:jar",
              junitVersion);
      final BuildResult result =
          this.runMaven(
              new OutputCollector(),
              new Properties(),
              false,
              Duration.ofSeconds(120),
              false,
              downloadGoal);
      if (result.exitCode != 0) {
        throw new BaseException(new LauncherDownloadMessage(junitVersion));
      }
    }

    return jarPath;
  }

  @Override
  public final String format(String baseCommand, String testName) {
    // A base command of mvn test with test name FooTest gives mvn test -Dtest="FooTest".
    return String.format("%s -Dtest=\"%s\"", baseCommand, testName);
  }

  private static String extractGroup(Pattern regex, String value) {
    final Matcher matcher = regex.matcher(value);

    // The whole value must match and the pattern must have a group. For example, v(\d+) on v12
    // returns 12, and on xv12 returns null.
    if (matcher.matches() && matcher.groupCount() > 0) {
      return matcher.group(1);
    } else {
      return null;
    }
  }

  private static Path toPath(String x) {
    return Paths.get(x);
  }

  /**
   * Report an error about missing coverage reports.
   *
   * @param searched the files that were searched
   * @return the error that should be reported
   */
  private static BaseException missingReportError(List<Path> searched) {
    // Reports the first searched path that does not exist. If every path exists, or the list is
    // empty, a generic message is used instead. The exception is returned, not thrown.
    final Optional<Path> missing = searched.stream().filter(t -> !Files.exists(t))
        .findFirst();
    if (missing.isPresent()) {
      return new BaseException(new NoCoverageReportMessage(missing.get()));
    } else {
      return new BaseException(
          new UnexpectedMessage("Cannot find any coverage reports -- do any test exist?")
      );
    }
  }

}
