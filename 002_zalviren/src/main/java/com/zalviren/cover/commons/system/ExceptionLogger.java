/*
 * Assembles a space-joined command line and writes a message's exception chain to the debug log.
 * buildCommandLine puts the given command first, then the current JVM's input arguments from the
 * runtime MXBean, then newCmd, quoting any argument that contains a space. logMessage logs the
 * optional text, then the message's serializable cause with its frames, then up to two nested
 * causes.
 */
package com.zalviren.cover.commons.system;

import com.zalviren.cover.exception.SerializableException;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.logging.StackTraces;
import com.zalviren.cover.message.BaseMessage;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class ExceptionLogger {
  private static final Logger logger = LogConfig.getLoggerFor(ExceptionLogger.class);
  private static final String lineSeparator = System.lineSeparator();

  public static String buildCommandLine(String cmd, boolean debugEnabled, List<String> newCmd) {
    List<String> args = new ArrayList<>();
    args.add(cmd);

    RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
    args.addAll(bean.getInputArguments());

    args.addAll(newCmd);

    // For example, ["java", "-Dx=a b"] becomes: java '-Dx=a b'.
    return args.stream().map(ExceptionLogger::quoteIfSpaced).collect(Collectors.joining(" "));
  }

  public static void logMessage(@Nullable String text, BaseMessage message) {
    if (text != null && !text.isEmpty()) {
      logger.debug(text);
    }
    SerializableException ex = message.getSerializableCause();
    // Without a serializable cause only the text, if non-empty, is logged.
    if (ex == null) return;

    String topFrames = StackTraces.formatFrames(toOptionalFrames(ex.getStackTrace()));
    logger.debug(
      "{}: {}" + lineSeparator + "{}",
      message.getClass().getName(),
      message.getMessage(),
      topFrames);

    // The cause is advanced before the counter is checked, so at most two "Caused by" entries are
    // printed after the top exception.
    for (int i = 0; (ex = ex.getCause()) != null && i < 2; i++) {
      String frames = StackTraces.formatFrames(toOptionalFrames(ex.getStackTrace()));
      // Only the top stack is compared, so two causes with identical frames are both still
      // printed.
      if (frames.equals(topFrames)) {
        return; //do not print out the same stack that we have already printed!
      }
      logger.debug(
        "Caused by: {}: {}" + lineSeparator + "{}",
        ex.getClass().getName(),
        ex.getMessage(),
        frames);
    }
  }

  /**
   * StackTraces.formatFrames takes a list of optionals, so each frame is wrapped as present.
   */
  private static List<Optional<StackTraceElement>> toOptionalFrames(StackTraceElement[] stackTrace) {
    return Arrays.stream(stackTrace).map(Optional::of).collect(Collectors.toList());
  }

  static String quoteIfSpaced(String str) {
    if (str.contains(" ")) {
      return String.format("'%s'", str);
    }
    return str;
  }
}
