/*
 * Runs a Gradle project's tests through the Gradle Tooling API and finds a JUnit Platform launcher
 * jar for that project. doResolve picks either a build launcher for the whole test task or a test
 * launcher for one class. Both go through runLauncher, which captures output in memory, waits with
 * a timeout and packs exit code, failure and output lines into a BuildResult. getCachedPath and
 * downloadLauncher instead run one-off tasks through GradleTaskRunner: first a JUnit version is
 * read from the dependency report, then a jar path from marked JSON output. The shared
 * ProjectConnection stays open until close is called.
 */
package com.zalviren.dependency.gradletooling;

import com.zalviren.cover.commons.VisibleForTesting;
import com.zalviren.cover.commons.dependency.DependencyResolver;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.environment.BuildSystemMessage;
import com.zalviren.cover.message.environment.LauncherDownloadMessage;
import com.zalviren.cover.message.environment.NoDependenciesMessage;
import com.zalviren.cover.message.internalexception.ResourceExtractionMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.utils.Configuration2;
import com.zalviren.cover.utils.ShellFamily;
import com.zalviren.dependency.build.BuildDependency;
import com.zalviren.dependency.build.BuildSystem;
import com.zalviren.dependency.result.BuildResult;
import com.zalviren.dependency.gradletooling.args.PropertyArguments;
import com.zalviren.dependency.i18n.Messages;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ObjectArrays;
import com.vdurmont.semver4j.Semver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.gradle.tooling.BuildLauncher;
import org.gradle.tooling.CancellationTokenSource;
import org.gradle.tooling.ConfigurableLauncher;
import org.gradle.tooling.GradleConnectionException;
import org.gradle.tooling.ProjectConnection;
import org.gradle.tooling.ResultHandler;
import org.gradle.tooling.TestLauncher;
import org.gradle.tooling.internal.consumer.DefaultCancellationTokenSource;
import org.gradle.tooling.model.GradleProject;
import org.slf4j.Logger;
import org.slf4j.Marker;

public class GradleDependencyProvider extends BuildDependency implements AutoCloseable {

  private static final Logger logger = LogConfig.getLoggerFor(GradleDependencyProvider.class);
  private static final Marker verboseMarker = LogConfig.verboseMarker();
  private static final Path CLASS_ROOT =
      Paths.get("build", "classes", "java", "test");
  private final Path launcherPath;
  private final ProjectConnection connection;
  private final String projectPath;
  private final GradleProject project;
  private final Optional<Semver> version;

  @Override
  public final BuildSystem getType() {
    return BuildSystem.GRADLE;
  }

  @Override
  public final Optional<Semver> getVersion() {
    return version;
  }

  @Override
  protected final BuildResult doResolve(
      Duration timeout,
      Map<String, String> properties,
      @Nullable String testClass,
      boolean runAllTests,
      boolean useRunAllTests) {
    // Asking to run all tests fails with UnsupportedOperationException before anything is
    // launched.
    if (runAllTests) {
      throw new UnsupportedOperationException();
    }
    // A null test class runs the project's whole test task; otherwise a test launcher is
    // restricted to that one JVM test class.
    if (testClass == null) {
      DefaultCancellationTokenSource cancel = new DefaultCancellationTokenSource();

      // Run the "test" task of the project.
      String taskPath = "test";
      String[] args = new String[0];
      // The task is qualified with the project path, so a project path ":app" gives the task
      // ":app:test".
      BuildLauncher launcher =
          connection.newBuild().forTasks(projectPath + ":" + taskPath);
      // Arguments built by projectProperties from an empty map come first, followed by the empty
      // extra args. The same array goes to the launcher and to the logged run config.
      String[] allArgs = ObjectArrays.concat(PropertyArguments.projectProperties(Collections.emptyMap()), args, String.class);
      launcher.addArguments(allArgs);
      // The command string stored on the result is the qualified task followed by those arguments,
      // joined by single spaces.
      String cmd =
          Stream.concat(Stream.of(projectPath + ":" + taskPath), Arrays.stream(allArgs))
              .collect(Collectors.joining(" "));
      GradleRunConfig gradleRunConfig = new GradleRunConfig(project.getProjectDirectory().getAbsolutePath(), taskPath);
      gradleRunConfig.addArguments(allArgs);
      // launcher::run is the asynchronous run(ResultHandler) overload, so runLauncher supplies the
      // handler and does the waiting.
      BuildResult buildResult = runLauncher(launcher, launcher::run, cancel, timeout, properties, gradleRunConfig);
      buildResult.setCommand(cmd);
      return buildResult;
    } else {
      // No extra arguments are passed here; the run config still records task "test" and the class
      // name for the log line.
      String[] args = new String[0];
      TestLauncher launcher = connection.newTestLauncher();
      launcher.withJvmTestClasses(testClass);
      launcher.addArguments(args);
      GradleRunConfig gradleRunConfig = new GradleRunConfig(project.getProjectDirectory().getAbsolutePath(), "test");
      gradleRunConfig.addArguments(args);
      gradleRunConfig.addTestClasses(testClass);
      // Unlike the whole-task branch, this result gets no command string.
      return runLauncher(launcher, launcher::run, new DefaultCancellationTokenSource(), timeout, properties, gradleRunConfig);
    }
  }

  private BuildResult runLauncher(
      ConfigurableLauncher<?> launcher,
      Consumer<ResultHandler<? super Void>> run,
      CancellationTokenSource cancel,
      Duration timeout,
      Map<String, String> properties,
      GradleRunConfig gradleRunConfig) {
    // Output is buffered in memory and decoded only after the build has finished or the wait has
    // timed out.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    launcher.setStandardOutput(out).setStandardError(err).withCancellationToken(cancel.token());
    // When the Java home environment variable is set and non-empty, Gradle runs the build with
    // that JDK, and the log line records it too.
    if (!StringUtils.isEmpty(System.getenv(Configuration2.javaHomeEnvvar))) {
      final File javaHomeFile = new File(System.getenv(Configuration2.javaHomeEnvvar));
      launcher.setJavaHome(javaHomeFile);
      gradleRunConfig.setJavaHome(javaHomeFile.getAbsolutePath());
    }
    // Caller properties become JVM arguments for the build, and "-i" selects Gradle's info log
    // level. Both are mirrored into gradleRunConfig so the logged command matches what is actually
    // run.
    String[] extraArgs = PropertyArguments.systemProperties(properties);
    launcher.addJvmArguments(extraArgs);
    launcher.addArguments("-i");
    gradleRunConfig.addJvmArguments(extraArgs);
    gradleRunConfig.addArguments("-i");
    // Logged before launching, so the command is visible even if the build then hangs.
    gradleRunConfig.logEnvironment();
    int exitCode = 0;
    boolean timedOut = false;
    Exception failure = null;
    try {
      ResultWaiter result = new ResultWaiter();
      // Starts the build and returns at once; ResultWaiter's callback releases its semaphore when
      // Gradle finishes.
      run.accept(result);
      // The wait is in whole seconds, so a zero or sub-second timeout waits without limit, and
      // 1500 ms waits 1 s. On expiry, the token cancels the build before the TimeoutException is
      // thrown.
      if (!result.awaitCompletion(timeout)) {
        cancel.cancel();
        throw new TimeoutException(Messages.verification_timeout);
      }
      // A failure passed to onFailure is rethrown here as a GradleConnectionException, so the
      // catch below records it.
      result.rethrowFailure();
    } catch (GradleConnectionException exception) {
      exitCode = 1;
      failure = exception;
    } catch (TimeoutException exception) {
      exitCode = 1;
      failure = exception;
      timedOut = true;
    }
    try {
      // Output is decoded with the platform default charset and split on any line break, so
      // "a\r\nb" yields [a, b] and empty output yields a single empty string.
      List<String> stdout =
          Arrays.asList(out.toString(Charset.defaultCharset().name()).split("\\R"));
      List<String> stderr =
          Arrays.asList(err.toString(Charset.defaultCharset().name()).split("\\R"));
      return new BuildResult(exitCode, failure, stdout, stderr, timedOut);
    } catch (UnsupportedEncodingException exception) {
      throw new BaseException(
          new UnexpectedMessage(
              String.format(
                  "Default charset %s should never be unsupported",
                  Charset.defaultCharset().name()),
              exception));
    }
  }

  @Override
  public void close() {
    connection.close();
  }

  /**
   * Leaves the connection, project and paths null and the version empty. Only methods that touch
   * none of these fields can run on such an instance.
   */
  @VisibleForTesting
  public GradleDependencyProvider() {
    launcherPath = null;
    version = Optional.empty();
    connection = null;
    project = null;
    projectPath = null;
  }

  @Override
  public final boolean isLocal() {
    return true;
  }

  @Override
  public final Path getPath() {
    return launcherPath;
  }

  @Override
  public final void invalidate() {}

  @Override
  public final boolean isInstalled() {
    return false;
  }

  @Override
  public final Path getCachedPath() {
    try {
      // Runs the dependencies task with nothing appended to the build script.
      // DependencyResolver.JUNIT_PLATFORM then looks for a version among the report's lines.
      String out = GradleTaskRunner.runGradleTask(connection, "dependencies", "");
      String junitVersion = DependencyResolver.JUNIT_PLATFORM.findVersion(Arrays.asList(out.split("\\r?\\n")), true);
      return downloadLauncher(junitVersion);
    } catch (IOException e) {
      // Failing to produce the report surfaces as a no-dependencies error for Gradle.
      throw new BaseException(new NoDependenciesMessage(BuildSystem.GRADLE.name(), e));
    }
  }

  private Path downloadLauncher(String version) {
    final String launcher = "__diffblue__download";
    String content;
    // The bundled download script is read as UTF-8, and its placeholder is replaced with the
    // launcher coordinates; for example, version 1.9.0 gives
    // org.junit.platform:junit-platform-launcher:1.9.0.
    try (InputStream input =
                 GradleDependencyProvider.class.getResourceAsStream("/com/zalviren/dependency/gradletooling/__diffblue__download.gradle")) {
      assert input != null : "Expected to find a __diffblue__download.gradle script";
      content = IOUtils.toString(input, StandardCharsets.UTF_8).replace("__DIFFBLUE__DOWNLOAD",
              "org.junit.platform:junit-platform-launcher:" + version);
    } catch (IOException e) {
      throw new BaseException(new ResourceExtractionMessage("/com/zalviren/dependency/gradletooling/__diffblue__download.gradle", e));
    }

    String out;
    try {
      // The script is appended to a temporary copy of the build file, and its task, qualified by
      // the project path, is run. Standard output comes back as one string.
      out = GradleTaskRunner.runGradleTask(connection, projectPath + ":" + launcher, content);
    } catch (IOException e) {
      throw new BaseException(new BuildSystemMessage(e));
    }
    final String cliStart = "(diffblue-json)";
    final String cliEnd = "(/diffblue-json)";
    // Both markers are searched from the start of the output. The check rejects a missing start
    // marker, and an end marker that is absent or begins before the start marker ends; with start
    // at 10 and a 5-character marker, end must be at least 15.
    final int start = out.indexOf(cliStart);
    final int end = out.indexOf(cliEnd);
    if (start < 0 || end < start + cliStart.length()) {
      throw new BaseException(new LauncherDownloadMessage(version));
    }
    final String cli = out
            .substring(start + cliStart.length(), end);
    // The text between the markers must be a JSON object, and its "path" entry, converted with
    // toString, becomes the returned path. Bad JSON or a missing entry raises a launcher-download
    // error naming the version.
    final ObjectMapper mapper = new ObjectMapper();
    final Map map;
    try {
      map = mapper.readValue(cli, Map.class);
    } catch (JsonProcessingException e) {
      throw new BaseException(new LauncherDownloadMessage(version, e));
    }
    final Object path = map.get("path");
    if (path == null) {
      throw new BaseException(new LauncherDownloadMessage(version));
    }
    return Paths.get(path.toString());
  }

  @Override public final String format(String testCommand, String filePath) {
    // Appends Gradle's --tests filter; for example, ("gradle test", "com.x.FooTest") gives "gradle
    // test --tests com.x.FooTest".
    return String.format("%s --tests %s", testCommand, filePath);
  }

  private static Path gradleExecutable(Path gradleHome) {
    // Gradle's launch script lives in bin under the Gradle home, with a .bat name when the system
    // shell family is Windows.
    final Path binaries = gradleHome.resolve("bin");
    return binaries.resolve(
        ShellFamily.ofSystem().equals(ShellFamily.WINDOWS) ? "gradle.bat" : "gradle");
  }
}
