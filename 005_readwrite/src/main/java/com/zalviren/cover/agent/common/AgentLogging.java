package com.zalviren.cover.agent.common;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Debugging switches and log output of the agent runtime. The switches are read once from system
 * properties (for example {@code -Dcom.zalviren.agent.debug=true}); messages go to standard error.
 */
public final class AgentLogging {
  /** Print trace messages (recording starts and stops). */
  public static final boolean traceEnabled = Boolean.getBoolean("com.zalviren.agent.trace");

  /** Print debug messages (transformation failures). Trace implies debug. */
  public static final boolean debugEnabled = traceEnabled || Boolean.getBoolean("com.zalviren.agent.debug");

  /** Check every instrumented class file with ASM's verifier while it is written. */
  public static final boolean validateInstrumentedClassFile =
      Boolean.getBoolean("com.zalviren.agent.validate");

  /** Write every instrumented class file into {@link #debugInformationDirectory}. */
  public static final boolean shouldSaveInstrumentedClasses =
      Boolean.getBoolean("com.zalviren.agent.saveClasses");

  /** Where instrumented class files are saved; defaults to {@code cover-agent} in the temp dir. */
  public static final Path debugInformationDirectory =
      Paths.get(System.getProperty("com.zalviren.agent.debugDir",
          Paths.get(System.getProperty("java.io.tmpdir"), "cover-agent").toString()));

  private AgentLogging() {}

  /**
   * Prints a printf-style message if tracing is on.
   *
   * @param format The printf() compatible format string.
   * @param args The arguments to fit in the format.
   */
  public static void trace(String format, Object... args) {
    if (traceEnabled) {
      print("trace", format, args);
    }
  }

  /**
   * Prints a printf-style message if debugging is on.
   *
   * @param format The printf() compatible format string.
   * @param args The arguments to fit in the format.
   */
  public static void debug(String format, Object... args) {
    if (debugEnabled) {
      print("debug", format, args);
    }
  }

  private static void print(String level, String format, Object... args) {
    System.err.println("[agent " + level + "] " + String.format(format, args));
  }
}
