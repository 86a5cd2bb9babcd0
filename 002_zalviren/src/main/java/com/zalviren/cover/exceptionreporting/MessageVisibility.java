package com.zalviren.cover.exceptionreporting;

import java.util.Arrays;
import java.util.Optional;

/**
 * Declared from least to most restrictive; min and isLessRestrictiveOrEqual compare ordinals, so
 * reordering changes both.
 */
public enum MessageVisibility {
  SHOW_ALWAYS("always"),
  SHOW_VERBOSE("verbose"),
  /* Only in the log file, never on the high-level console */
  SHOW_LOGFILE_ONLY("log-only"),
  /*
   * The message will in most cases appear verbosely, but we don't want the user to see any but the
   * most general feedback.
   */
  SHOW_SUPPORT_ONLY("support-only");

  public final String label;

  MessageVisibility(String label) {
    this.label = label;
  }

  public static Optional<MessageVisibility> lookUp(String label) {
    if (label == null) {
      return Optional.empty();
    }
    // Input is lower-cased before comparing, so labels must stay lower-case.
    return Arrays.stream(MessageVisibility.values())
        .filter(visibility -> visibility.label.equals(label.toLowerCase()))
        .findFirst();
  }

  public static MessageVisibility min(MessageVisibility a, MessageVisibility b) {
    // Returns the higher ordinal, that is the more restrictive visibility.
    return a.ordinal() < b.ordinal() ? b : a;
  }

  public final boolean isLessRestrictiveOrEqual(MessageVisibility other) {
    return ordinal() <= other.ordinal();
  }
}
