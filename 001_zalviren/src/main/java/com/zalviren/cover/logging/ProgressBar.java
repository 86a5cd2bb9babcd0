package com.zalviren.cover.logging;

/**
 * Thread-unsafe simple TUI progress bar implementation.
 *
 * <h1>Thread Safety</h1>
 * <p>
 * Should be externally synchronized.
 */
public final class ProgressBar {
  /**
   * Width of the progress bar in characters.
   */
  private int width;

  /**
   * Total number of work items to perform.
   */
  private int total;

  /**
   * Progress as number of work items completed.
   */
  private int progress;

  /**
   * True if the progress bar is drawn.
   */
  private boolean enabled;

  /**
   * Returns whether the progress bar is enabled or not.
   *
   * @return True if progress bar is enabled, false if not.
   */
  public final boolean isEnabled() {
    return enabled;
  }

  /**
   * Returns a filler string replacing the progress bar line.
   *
   * @return A string filled with spaces and a carriage return.
   */
  public final String spacesLine() {
    final StringBuilder builder;

    builder = new StringBuilder();
    // Writes width spaces and then a carriage return, so the line is blanked and the cursor goes
    // back to its start.
    for (int i0 = 0; i0 < width; builder.append(' '), i0 += 1) ;
    builder.append('\r');
    return builder.toString();
  }

  @Override
  public final String toString() {
    final StringBuilder builder;
    int percent;
    final boolean not_bad_output, ascii_only;
    int i, charCount;
    char cell;

    if (!enabled) {
      return spacesLine();
    }
    // Number of filled columns, kept in [0, width]. For example, width 40 with 3 of 12 done gives
    // 40*3/12 = 10.
    charCount = Math.max(0, Math.min(width, width * progress / total));
    percent = getPercent();
    builder = new StringBuilder();
    not_bad_output = true;
    ascii_only = false || not_bad_output;
    // Begin char iteration
    for (i = 0; i < width; i += 1) {
      // The percentage is drawn in the centre over the bar. With width 40 and 100%, columns 17 to
      // 22 hold " 100% ". With 7%, columns 19 to 22 hold " 7% ".
      if (i == width / 2 - 3 && percent == 100) {
        cell = ' ';
      } else if (i == width / 2 - 2 && percent == 100) {
        cell = '1';
      } else if (i == width / 2 - 2 && percent >= 10) {
        cell = ' ';
      } else if (i == width / 2 - 1 && percent >= 10) {
        cell = (char) (percent / 10 % 10 + '0');
      } else if (i == width / 2 - 1) {
        cell = ' ';
      } else if (i == width / 2) {
        cell = (char) (percent % 10 + '0');
      } else if (i == width / 2 + 1) {
        cell = '%';
      } else if (i == width / 2 + 2) {
        cell = ' ';
      } else if ((ascii_only || i % 2 == 0) && i < charCount) {
        cell = '#';
      } else if ((ascii_only || i % 2 == 0) && i >= charCount) {
        cell = '_';
      } else {
        // Odd columns are left out when not drawing ASCII only
        continue;
      }
      builder.append(cell);
    }
    // End char iteration
    // The trailing carriage return makes the next draw overwrite this line instead of starting a
    // new one.
    builder.append('\r');
    return builder.toString();
  }

  /**
   * Return the percentual value of progress bar completion.
   * The number is in range [0..100].
   *
   * @return Progress bar completion percentage, a value between 0 and 100, inclusive.
   */
  public final int getPercent() {
    // Integer division truncates, so 5 of 8 gives 62. The result is kept in [0, 100].
    if (total == 0) {
      return 0;
    }
    return Math.max(0, Math.min(100, 100 * progress / total));
  }

}
