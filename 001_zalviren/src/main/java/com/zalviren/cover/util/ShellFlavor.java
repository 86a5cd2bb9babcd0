package com.zalviren.cover.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The shell variant underpinning Java ProcessBuilders is machine-specific. */
public enum ShellFlavor {
  WINDOWS {
    @Override
    public final ProcessBuilder rawProcessBuilder(List<String> processPlusArgs) {
      // Every element is escaped, the program name included. Nothing is wrapped in quotes, so
      // spaces pass unchanged.
      return new ProcessBuilder(
          processPlusArgs.stream()
              .map(ShellFlavor::escapeArgumentForWindows)
              .collect(Collectors.toList()));
    }

    @Override
    public final ProcessBuilder shellCommandProcessBuilder(String... cmdAndArgs) {
      // Prepends cmd /c and quotes only arguments that start with "-": ["mvn", "-v"] becomes cmd
      // /c mvn "-v".
      return new ProcessBuilder(
          Stream.of(new String[][] {{"cmd", "/c"}, cmdAndArgs})
              .flatMap(Stream::of)
              .map(ShellFlavor::escapeCmdArg)
              .toArray(String[]::new));
    }

    @Override
    public final ProcessBuilder shellCommandProcessBuilderFrom(String shell) {
      // The whole string is a single argument that cmd.exe parses itself.
      return new ProcessBuilder(Arrays.asList("cmd.exe", "/c", shell));
    }
  },
  NIX {
    @Override
    public final ProcessBuilder rawProcessBuilder(List<String> processPlusArgs) {
      return new ProcessBuilder(processPlusArgs);
    }

    @Override
    public final ProcessBuilder shellCommandProcessBuilder(String... cmdAndArgs) {
      // No shell is started; the array is executed exactly as given.
      return new ProcessBuilder(cmdAndArgs);
    }

    @Override
    public final ProcessBuilder shellCommandProcessBuilderFrom(String shell) {
      // env finds bash on PATH. bash parses the string, so its quoting and metacharacters take
      // effect.
      return new ProcessBuilder(Arrays.asList("/usr/bin/env", "bash", "-c", shell));
    }
  };

  /** Wraps arguments starting with "-" in double quotes. */
  private static String escapeCmdArg(String arg) {
    if (arg.startsWith("-")) {
      return new StringBuilder("\"").append(arg).append('"').toString();
    } else {
      return arg;
    }
  }

  /** Escapes backslashes and double quotes in a single argument. */
  private static String escapeArgumentForWindows(String arg) {
    // A run of n backslashes directly before a quote becomes 2n+1 backslashes plus the quote;
    // other backslashes are copied unchanged. For example, a\"b becomes a\\\"b and say "hi"
    // becomes say \"hi\".
    StringBuilder b = new StringBuilder(arg.length() + 2);
    int backslashes = 0;
    for (char c : arg.toCharArray()) {
      if (c == '"') {
        for (int i = 0; i < backslashes; ++i) {
          b.append('\\');
        }
        b.append('\\');
        b.append(c);
      } else if (c == '\\') {
        ++backslashes;
        b.append('\\');
      } else {
        b.append(c);
      }
      // Only the run immediately before a quote matters, so any other character resets the count.
      if (c != '\\') {
        backslashes = 0;
      }
    }
    return b.toString();
  }

  /** Returns a ProcessBuilder for executing a certain command with arguments. */
  public abstract ProcessBuilder rawProcessBuilder(List<String> processPlusArgs);

  /** Convenience variant of rawProcessBuilder which takes a varargs array of command-plus-args. */
  public ProcessBuilder rawProcessBuilder(String... processPlusArgs) {
    return rawProcessBuilder(Arrays.asList(processPlusArgs));
  }

  /** Returns a ProcessBuilder for executing the given command and arguments in the shell. */
  public abstract ProcessBuilder shellCommandProcessBuilder(String... cmdAndArgs);

  /** Returns a ProcessBuilder for executing a user-controlled string in the shell. */
  public abstract ProcessBuilder shellCommandProcessBuilderFrom(String cmd);

  /** Determines the shell run by commands in this process. */
  public static ShellFlavor ofSystem() {
    String osName = System.getProperty("os.name");
    // This is a case-sensitive prefix test; every non-Windows name, macOS included, maps to NIX.
    if (osName.startsWith("Windows")) {
      return WINDOWS;
    } else {
      return NIX;
    }
  }
}
