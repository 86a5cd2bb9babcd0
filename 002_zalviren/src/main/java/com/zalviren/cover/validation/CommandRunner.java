/*
 * Starts a shell command with a timeout and packages its exit code, output lines, error lines and
 * timeout state into a BuildResult. Both streams are written to temporary files, read back once
 * the process has ended (with a charset fallback), echoed to the log under the verbose marker, and
 * then the files are deleted.
 */
package com.zalviren.cover.validation;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.Marker;

import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.messages.Messages2;
import com.zalviren.cover.utils.ShellFamily;
import com.zalviren.dependency.result.BuildResult;

/** Runs a validation command in a project directory and collects its output. */
public class CommandRunner {
  private static final Logger log = LogConfig.getLoggerFor(CommandRunner.class);
  private static final Marker marker = LogConfig.verboseMarker();

  private ShellFamily shell;

  /**
   * ISO-8859-1 maps every byte to a character, so the fallback read cannot fail with malformed
   * input.
   */
  private static final Charset fallbackCharset = StandardCharsets.ISO_8859_1;

  private static final Pattern errorLinePattern =
      Pattern.compile("\\[ERROR\\] (.*):\\[([0-9]*),\\s*[0-9]*\\]\\s.*");

  /**
   * @param shell shell plugin for determining shell specific arguments to the scripts' commands
   */
  public CommandRunner(ShellFamily shell) {
    this.shell = shell;
  }

  /**
   * SneakyThrows lets the IOException from either read escape without being declared.
   */
  @SneakyThrows
  private static List<String> readLines(File file, @Nullable Charset charset) {
    // A null charset means the platform default charset.
    Charset toUse = charset != null ? charset : Charset.defaultCharset();
    try {
      return Files.readAllLines(file.toPath(), toUse);
    } catch (MalformedInputException e) {
      log.warn(
          "Error reading file, charset doesn't match the default: {}. Fallback to reading as {}",
          toUse,
          fallbackCharset);
      return Files.readAllLines(file.toPath(), fallbackCharset);
    }
  }

  /**
   * Run the command in the given directory
   *
   * @param roots path on which the `testcommand` should be run
   * @param timeout amount of time to wait for command to complete. A 0 or negative value indicates
   *     no timeout
   */
  @SneakyThrows
  public BuildResult runCommand(Path roots, String testcommand, Duration timeout) {
    // Sending output to files means the child process never blocks on a full pipe buffer while
    // this thread waits.
    File outputFile = File.createTempFile("validation-command-output-", ".log");
    File errorFile = File.createTempFile("validation-command-errors-", ".log");
    Process process =
        shell
            .shellCommandProcessBuilderFrom(testcommand)
            .directory(roots.toFile())
            .redirectOutput(outputFile)
            .redirectError(errorFile)
            .start();

    // The timeout counts only whole seconds: zero, negative values and anything under one second,
    // such as 500 ms, all wait without a limit.
    boolean processCompleted =
        process.waitFor(
            timeout.getSeconds() <= 0 ? Long.MAX_VALUE : timeout.getSeconds(), TimeUnit.SECONDS);
    if (!processCompleted) {
      // The forced kill is awaited so the process has exited before its output files are read.
      process.destroyForcibly().waitFor();
    }
    TimeoutException timeoutException =
        processCompleted
            ? null
            : new TimeoutException(
                Messages2
                    .COMMAND_TIMED_OUT);
    // A timed-out run reports exit value 1.
    int exitValue = processCompleted ? process.exitValue() : 1;

    List<String> lines = readLines(outputFile, null);
    List<String> errors = readLines(errorFile, null);
    // The temporary files are deleted only after both have been read.
    errorFile.delete();
    outputFile.delete();

    lines.forEach(l -> log.info(marker, "> {}", l));
    errors.forEach(l -> log.info(marker, "error: {}", l));
    return new BuildResult(exitValue, timeoutException, lines, errors, !processCompleted);
  }
}
