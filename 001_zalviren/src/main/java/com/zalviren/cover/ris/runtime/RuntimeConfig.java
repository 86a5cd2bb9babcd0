package com.zalviren.cover.ris.runtime;

import com.zalviren.cover.ris.runtime.text.ObjectList;
import com.zalviren.cover.ris.runtime.text.ValueFormatter;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

/** Groups the global configuration. */
public final class RuntimeConfig {

  public enum LogLevel {
    NONE,
    DEBUG,
    TRACE,
    TRACE2
  }

  /** Default trace root directory. */
  public static final Path DEFAULT_REC_DIR = Paths.get(System.getProperty("user.home"), ".diffblue", "rec");

  /** System temporary directory. */
  public static final Path tmpDir = Paths.get(System.getProperty("java.io.tmpdir"));

  /** Enable trace recording and member shadowing */
  public static final boolean runtimeEnabled;

  /** Dump recorded traces to disk. */
  public static final boolean saveTrace;

  /** Recording target, converted to internal name form; empty if not configured. */
  public static final String target;

  /** Maximum number of invocations to record per method. */
  public static final int maxIpm;

  /**
   * Granularity of internal logging; {@code NONE} disables all logging, {@code DEBUG} activates
   * basic logging and {@code TRACE} activates trace output.
   */
  public static final LogLevel logLevel;

  /** Path of the agent within the temporary directory. */
  public static final String agentPath;

  /** Saves pre-filtered classes to disk; used for testing purposes. */
  public static final boolean saveClasses;

  /** Whether the framework should start in a disabled state; used for testing purposes. */
  public static final boolean disabledFlag;

  /** Send log messages to standard error. */
  public static final boolean logStderr;

  /** Show usage statistics upon termination. */
  public static final boolean showStats;

  /** Whether mocking is enabled. */
  public static final boolean mockingEnabled;

  /** The hard-exclusion flag determines whether class exclusion rules should be registered. */
  public static final boolean hardExclusion;

  /** Trace recording directory. */
  public static final String recDir;

  /** Entries of the configured exclusion list. */
  public static ObjectList<String> excludes;

  /** Entries of the configured inclusion list. */
  public static ObjectList<String> includes;

  /* initialize configuration from system properties or environment variables */
  static {
    // Every setting takes the system property first and the environment variable only when the
    // property is absent.
    String runtimeSetting = lookupSetting("com.zalviren.cover.runtime-enabled", "COVER_RUNTIME_ENABLED");
    runtimeEnabled = parseBoolean(runtimeSetting, false);

    String saveTraceSetting = lookupSetting("com.zalviren.cover.save-trace", "COVER_SAVE_TRACE");
    saveTrace = parseBoolean(saveTraceSetting, true);

    String targetName = lookupSetting("com.zalviren.cover.target", "COVER_TARGET");
    // An unset target becomes the empty string, never null.
    target = targetName == null ? "" : ValueFormatter.toInternalName(targetName);

    String maxIpmSetting = lookupSetting("com.zalviren.cover.max-ipm", "COVER_MAX_IPM");
    // Defaults to 5. A non-numeric value makes parseInt throw, and that failure surfaces while
    // this class initializes.
    maxIpm = maxIpmSetting != null ? Integer.parseInt(maxIpmSetting) : 5;
    if (maxIpm < 0) {
      exitWithError("maximum invocations per method must be a non-negative number, but got %d", maxIpm);
    }

    String logValue = lookupSetting("com.zalviren.cover.log-level", "COVER_LOG_LEVEL");
    if (logValue != null) {
      // Only lowercase spellings match; "DEBUG" lands in the default branch. The uppercased value
      // matches the enum constant names.
      switch (logValue) {
        case "none":
        case "debug":
        case "trace":
        case "trace2":
          logLevel = LogLevel.valueOf(logValue.toUpperCase());
          break;
        default:
          exitWithError("invalid log level '%s': use 'none', 'debug', or 'trace', or 'trace2'", logValue);
          // exitWithError ends the JVM. The throw lets the compiler see that final logLevel is
          // assigned on every path.
          throw new AssertionError("Unreachable line");
      }
    } else {
      logLevel = LogLevel.NONE;
    }

    String saveClassesSetting = lookupSetting("com.zalviren.cover.save-classes", "COVER_SAVE_CLASSES");
    // Defaults to true only at TRACE, not at TRACE2.
    saveClasses = parseBoolean(saveClassesSetting, logLevel == LogLevel.TRACE);

    String agentName = "agent";
    agentPath = tmpDir.resolve(agentName).toString();

    disabledFlag = false;

    String logStderrSetting = lookupSetting("com.zalviren.cover.log-stderr", "COVER_LOG_STDERR");
    logStderr = parseBoolean(logStderrSetting, false);

    String showStatsSetting = lookupSetting("com.zalviren.cover.show-stats", "COVER_SHOW_STATS");
    // Always false at NONE, even when explicitly enabled; it defaults to on only at TRACE.
    showStats = parseBoolean(showStatsSetting, logLevel == LogLevel.TRACE) && logLevel != LogLevel.NONE;

    String mockingEnabledSetting = lookupSetting("com.zalviren.cover.mocking-enabled", "COVER_MOCKING_ENABLED");
    mockingEnabled = parseBoolean(mockingEnabledSetting, true);

    String hardExclusionSetting = lookupSetting("com.zalviren.cover.hard-exclusion", "COVER_HARD_EXCLUSION");
    hardExclusion = parseBoolean(hardExclusionSetting, true);

    String recDirSetting = lookupSetting("com.zalviren.cover.rec-dir", "COVER_REC_DIR");
    recDir = recDirSetting != null ? recDirSetting : DEFAULT_REC_DIR.toString();

    String excludeProperty = lookupSetting("com.zalviren.cover.exclude", "COVER_EXCLUDE");
    if (excludeProperty != null) {
      // The value is a comma-separated list; an unset value gives an empty list rather than null.
      excludes = ValueFormatter.split(excludeProperty, ',');
    } else {
      excludes = new ObjectList<String>();
    }

    String includeProperty = lookupSetting("com.zalviren.cover.include", "COVER_INCLUDE");
    if (includeProperty != null) {
      includes = ValueFormatter.split(includeProperty, ',');
    } else {
      includes = new ObjectList<String>();
    }
  }

  /**
   * A property set to the empty string counts as set, so the environment variable is then ignored.
   */
  private static String lookupSetting(String name, String envName) {
    String property = System.getProperty(name);
    if (property == null) {
      property = System.getenv(envName);
    }
    return property;
  }

  /**
   * Case-insensitive: true/yes/y/1 and false/no/n/0 are accepted, null yields the default, and
   * anything else exits with status 1.
   */
  private static boolean parseBoolean(@Nullable String stringValue, boolean defaultValue) {
    if (stringValue == null) {
      return defaultValue;
    }
    switch (stringValue.toLowerCase()) {
      case "true":
      case "yes":
      case "y":
      case "1":
        return true;
      case "false":
      case "no":
      case "n":
      case "0":
        return false;
      default:
        exitWithError("invalid boolean value '%s': use 'y' or 'n'", stringValue.toLowerCase());
        // Needed only to compile, since exitWithError does not return normally.
        return false;
    }
  }

  /**
   * Errors go to standard output, not standard error, and end the process with status 1.
   */
  private static void exitWithError(String errorMessage, Object... args) {
    System.out.printf("Sample Recorder agent: ERROR: " + errorMessage + "%n", args);
    System.exit(1);
  }
}
