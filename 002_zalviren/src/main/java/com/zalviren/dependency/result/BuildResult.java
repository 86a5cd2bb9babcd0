/*
 * Holds the outcome of one build-tool run: exit code, optional exception, captured output and
 * error lines, and a timeout flag. Success depends only on a zero exit code, so a successful
 * result can still carry an exception. The command stays empty until setCommand is called.
 */
package com.zalviren.dependency.result;

import com.zalviren.cover.logging.LogConfig;
import com.zalviren.dependency.i18n.Messages;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.Marker;

/** Exposes output of a build command. */
public class BuildResult {
  private static final Logger logger = LogConfig.getLoggerFor(BuildResult.class);
  private static final Marker marker = LogConfig.verboseMarker();
  private boolean logged = false;

  public BuildResult(
      int exitCode,
      @Nullable Throwable exception,
      List<String> standardOutput,
      List<String> standardError,
      boolean timedOut) {
    this.exitCode = exitCode;
    this.exception = Optional.ofNullable(exception);
    // unmodifiableList wraps the caller's lists as read-only views, so later changes to the
    // original lists still show through.
    this.standardOutput = Collections.unmodifiableList(standardOutput);
    this.standardError = Collections.unmodifiableList(standardError);
    this.timedOut = timedOut;
    this.command = Optional.empty();
  }

  public final int exitCode;
  public final Optional<Throwable> exception;
  public final List<String> standardOutput;
  public final List<String> standardError;
  public final boolean timedOut;
  public Optional<String> command;

  public final boolean isSuccess() {
    return exitCode == 0;
  }

  public final void logOutput(String tool) {
    // Repeat calls return at once, so each instance prints its output at most once.
    if (this.logged) {
      return;
    }
    // An empty stream prints neither its heading nor any lines.
    if (!this.standardOutput.isEmpty()) {
      logger.info(BuildResult.marker, MessageFormat.format(Messages.standard_output_of_build_tool, tool));
      this.standardOutput.forEach(BuildResult::logLine);
    }
    if (!this.standardError.isEmpty()) {
      logger.info(BuildResult.marker, MessageFormat.format(Messages.standard_error_of_build_tool, tool));
      this.standardError.forEach(BuildResult::logLine);
    }
    this.logged = true;
  }

  protected static void logLine(String line) {
    // Only the http form of that one host is rewritten to https before each line is logged with a
    // '> ' prefix.
    String fixedLine = line.replace("http://cwiki.apache.org", "https://cwiki.apache.org");
    logger.info(BuildResult.marker, "> {}", fixedLine);
  }

  public final void setCommand(String command) {
    this.command = Optional.of(command);
  }
}
