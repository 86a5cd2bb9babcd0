package com.zalviren.cover.agent.coverage;

/** User code for {@link EdgeCoverageTest}: a copy is loaded through the transformer pipeline. */
public class Branches {
  public static int sign(int x) {
    if (x > 0) {
      return 1;
    }
    if (x < 0) {
      return -1;
    }
    return 0;
  }

  public static int parse(String text) {
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  public static int length(String text) {
    return text.length();
  }

  public static int hash(String text) {
    return text.hashCode();
  }
}
