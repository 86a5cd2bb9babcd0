/*
 * Builds a printable JVM command line and writes a message's serialized exception chain to the
 * debug log. logMessage logs the message's own cause with its stack, then follows at most two
 * further causes, stopping early when a cause's formatted stack equals the first one.
 */
package com.zalviren.cover.commons.system;

import com.zalviren.cover.exception.SerializableException;
import com.zalviren.cover.logging.ExceptionLogger;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.BaseMessage;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class DiagnosticLogger {
  private static final Logger logger = LogSupport.getLogger(DiagnosticLogger.class);
  private static final String lineSeparator = System.lineSeparator();
  public static String jvmCommandLine(
          String jvmClassPath, boolean jvmEnableVotingWorkaroundJP, List<String> additionalJVMflags) {
    // Order is class path first, then this JVM's own input arguments, then the extra flags, each
    // quoted by quoteIfSpaced before joining with spaces.
    List<String> commandLine = new ArrayList<>();

    commandLine.add(jvmClassPath);
    commandLine.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
    commandLine.addAll(additionalJVMflags);

    return commandLine.stream().map(DiagnosticLogger::quoteIfSpaced).collect(Collectors.joining(" "));
  }

  public static void logMessage(@Nullable String detail, BaseMessage message) {
    if (detail != null && !detail.isEmpty()) {
      logger.debug(detail);
    }
    // Without a serialized cause only the detail text, if any, is logged.
    SerializableException cause = message.getSerializableCause();
    if (cause == null) {
      return;
    }

    String firstStack = ExceptionLogger.formatFrames(toOptionalFrames(cause.getStackTrace()));

    int parentCauses = 0;
    logger.debug("{}: {}" + lineSeparator + "{}", message.getClass().getName(), message.getMessage(), firstStack);

    // The counter limits output to three stacks in total: the first cause plus two parents.
    while (cause.getCause() != null && parentCauses < 2) {
      cause = cause.getCause();
      String causeStack = ExceptionLogger.formatFrames(toOptionalFrames(cause.getStackTrace()));
      parentCauses++;

      // stop once a cause's stack trace repeats the first one
      if (causeStack.equals(firstStack)) return;

      logger.debug(
        "Caused by: {}: {}" + lineSeparator + "{}", cause.getClass().getName(), cause.getMessage(), causeStack);
    }
  }
  /**
   * Wraps each frame in Optional because formatFrames takes a list of optional frames.
   */
  private static List<Optional<StackTraceElement>> toOptionalFrames(StackTraceElement[] trace) {
    return Arrays.stream(trace).map(Optional::of).collect(Collectors.toList());
  }
  /**
   * A value such as -Dx=a b becomes '-Dx=a b'; values without a space are returned unchanged.
   */
  static String quoteIfSpaced(String value) { return value.contains(" ") ? String.format("'%s'", value) : value; }
}
