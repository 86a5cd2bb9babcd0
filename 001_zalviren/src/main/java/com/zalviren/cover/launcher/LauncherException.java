package com.zalviren.cover.launcher;

/**
 * A launcher failure whose message is ready to be shown to the user as it is. The message is a
 * format string and its arguments, as for {@link String#format}.
 */
public class LauncherException extends Exception {

  public LauncherException(String format, Object... args) {
    super(String.format(format, args));
  }

  public LauncherException(String format, Throwable cause, Object... args) {
    super(String.format(format, args), cause);
  }
}
