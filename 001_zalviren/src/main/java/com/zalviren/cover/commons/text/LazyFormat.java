package com.zalviren.cover.commons.text;

/**
 * A message formatted only when it is shown: {@link #toString} applies {@link String#format} to
 * the format and arguments, so a message that is never logged costs no formatting.
 */
public final class LazyFormat {
  private final String format;
  private final Object[] args;

  private LazyFormat(String format, Object[] args) {
    this.format = format;
    this.args = args;
  }

  public static LazyFormat of(String format, Object... args) {
    return new LazyFormat(format, args);
  }

  @Override
  public String toString() {
    return String.format(format, args);
  }
}
