/*
 * Matches a name as a literal prefix, a middle fragment checked by a Tester, and a literal suffix.
 * Exact patterns require an empty middle, so the name must equal the prefix.
 */
package com.zalviren.cover.ris.pattern;

import javax.annotation.Nullable;

/**
 * A pattern of a fragment of name.
 */
public final class NamePattern {
  private static Tester emptyTest = (String fragment) -> fragment.isEmpty();

  interface Tester {
    boolean test(String sequence);
  }

  static Tester anyTest = (String fragment) -> true;
  /**
   * Rejects fragments containing '/', '.' or '$', so a '*' stays within one simple name and does
   * not reach nested classes.
   */
  static Tester simpleNameTest = (String fragment) ->
      fragment.indexOf('/') == -1
          && fragment.indexOf('.') == -1
          && fragment.indexOf('$') == -1;

  private final String prefix;
  private final Tester middleTest;
  private final String suffix;

  private NamePattern(String prefix, Tester middleTest, String suffix) {
    this.prefix = prefix;
    this.middleTest = middleTest;
    this.suffix = suffix;
  }

  static NamePattern exact(String exact) {
    return new NamePattern(exact, emptyTest, "");
  }

  @Nullable
  static NamePattern split(String pattern, String separator, Tester middle) {
    final int sep;
    if ((sep = pattern.indexOf(separator)) != -1) {
      return new NamePattern(pattern.substring(0, sep),
          middle, pattern.substring(sep + separator.length()));
    }
    return null;
  }

  public final boolean matches(String pattern) {
    if (!pattern.startsWith(this.prefix)) {
      return false;
    }
    if (!pattern.endsWith(this.suffix)) {
      return false;
    }
    // Keeps prefix and suffix from overlapping. With prefix 'ab', suffix 'ba' and name 'aba', both
    // checks above pass, but 2 + 2 > 3 gives false; without this check the substring below would
    // get a start past its end.
    if (this.prefix.length() + this.suffix.length() > pattern.length()) {
      return false;
    }
    final String fragment = pattern.substring(this.prefix.length(), pattern.length() - this.suffix.length());
    return this.middleTest.test(fragment);
  }

  public final boolean isUnrestricted() {
    // Compares with anyTest by identity, so only a bare wildcard built with that test counts as
    // unrestricted.
    return this.prefix.isEmpty() && this.suffix.isEmpty() && this.middleTest == anyTest;
  }
}
