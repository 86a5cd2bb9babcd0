package com.zalviren.fuzztest.building;

/** The class under test whose method the seed test calls; it reports the inputs it was given. */
public final class SeedTarget {
  public enum Mode { FIRST, SECOND }

  private SeedTarget() {}

  public static String describe(int count, char letter, String name, Mode mode, Object extra) {
    throw new IllegalStateException(count + "/" + letter + "/[" + name + "]/" + mode + "/" + extra);
  }
}
