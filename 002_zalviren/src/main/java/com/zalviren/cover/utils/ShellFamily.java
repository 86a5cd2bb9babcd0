package com.zalviren.cover.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum ShellFamily {
  WINDOWS {
    @Override
    public final ProcessBuilder rawProcessBuilder(List<String> command) {
      // On Windows the arguments are joined into a single command line, so each one is escaped to
      // survive that parsing.
      return new ProcessBuilder(
          command.stream().map(ShellFamily::escapeWindowsArgument).collect(Collectors.toList()));
    }

    @Override
    public final ProcessBuilder shellCommandProcessBuilder(String... cmd) {
      // "cmd" and "/c" are prepended and every element, including those two, goes through
      // quoteArgument. Only elements starting with "-" change.
      return new ProcessBuilder(
          Stream.of(new String[][] {{"cmd", "/c"}, cmd})
              .flatMap(Stream::of)
              .map(ShellFamily::quoteArgument)
              .toArray(String[]::new));
    }

    @Override
    public final ProcessBuilder shellCommandProcessBuilderFrom(String command) {
      // The whole string is one argument after /c.
      return new ProcessBuilder(Arrays.asList("cmd.exe", "/c", command));
    }
  },
  NIX {
    @Override
    public final ProcessBuilder rawProcessBuilder(List<String> command) {
      return new ProcessBuilder(command);
    }

    @Override
    public final ProcessBuilder shellCommandProcessBuilder(String... cmd) {
      // No shell is involved here; the arguments go to the program unchanged.
      return new ProcessBuilder(cmd);
    }

    @Override
    public final ProcessBuilder shellCommandProcessBuilderFrom(String command) {
      // The whole string is a single argument to bash -c, and env finds bash on the PATH.
      return new ProcessBuilder(Arrays.asList("/usr/bin/env", "bash", "-c", command));
    }
  };

  /**
   * Return a new process builder for a raw program without the involvement of a command shell. The
   * given arguments do not need to be quoted or escaped in order to be used as arguments to the
   * command.
   *
   * @param command The command and arguments to call.
   * @return the process builder
   */
  public abstract ProcessBuilder rawProcessBuilder(List<String> command);

  /**
   * Return a new process builder for a raw program without the involvement of a command shell. The
   * given arguments do not need to be quoted or escaped in order to be used as arguments to the
   * command.
   *
   * @param command The command and arguments to call.
   * @return the process builder
   */
  public ProcessBuilder rawProcessBuilder(String... command) {
    return rawProcessBuilder(Arrays.asList(command));
  }

  /**
   * Create a {@link ProcessBuilder} to run the specified command; on Windows it is run through
   * {@code cmd /c}.
   *
   * @param command The list of arguments to call. No extra quoting or escaping is needed for the command itself.
   * @return The process builder
   */
  public abstract ProcessBuilder shellCommandProcessBuilder(String... command);

  /**
   * Create a {@link ProcessBuilder} to run input command string in the shell.
   *
   * @param command The command string to pass to the shell to cause the input command to run
   *     without re-interpretation.
   * @return The process builder
   */
  public abstract ProcessBuilder shellCommandProcessBuilderFrom(String command);

  /**
   * Infer the current system's shell family from its operating system.
   *
   * @return The shell family of the current operating system
   */
  public static ShellFamily ofSystem() {
    String osName = System.getProperty("os.name");
    // Any os.name not starting with "Windows", macOS included, maps to NIX.
    if (osName.startsWith("Windows")) {
      return WINDOWS;
    } else {
      return NIX;
    }
  }

  /**
   * Quote the given argument for use in a shell command
   *
   * @param argument The argument to be quoted
   * @return The quoted argument
   */
  static String quoteArgument(String argument) {
    // Only a leading dash triggers quoting, e.g. -Dx=1 becomes "-Dx=1". Other text is returned
    // unchanged.
    if (argument.startsWith("-")) {
      return '"' + argument + '"';
    }
    return argument;
  }

  /**
   * Appropriately escape the given argument for use as a single argument to a child process on
   * windows.
   *
   * @param in The argument to escaped
   * @return The escaped argument
   */
  static String escapeWindowsArgument(String in) {
    StringBuilder out = new StringBuilder(in.length() + 2);
    for (int i = 0, backslashes = 0; i < in.length(); i++) {
      char c = in.charAt(i);
      // Each backslash in the run before a quote was already written once. Writing the run again
      // doubles it, and then the quote is escaped. For example a\"b becomes a\\\"b, which Windows
      // parsing reads back as a\"b.
      if (c == '"') {
        for (int j = 0; j < backslashes; j++) {
          out.append('\\');
        }
        out.append('\\').append(c);
      } else if (c == '\\') {
        backslashes++;
        out.append('\\');
      } else {
        out.append(c);
      }
      // The counter tracks only the current run of consecutive backslashes; any other character
      // ends the run.
      if (c != '\\') {
        backslashes = 0;
      }
    }
    return out.toString();
  }
}
