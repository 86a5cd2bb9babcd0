package com.zalviren.cover.utils;

import com.zalviren.cover.agent.coverage.EdgeCoverage;
import com.zalviren.fuzztest.core.TestSuite;
import com.zalviren.fuzztest.core.feedback.CoverageFeedback;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Besides static string helpers, each instance accumulates edge coverage from recorded suites. The
 * helpers never touch it.
 */
public class Strings implements CoverageFeedback {
  /**
   * Convert the first character in the given string to lower case.
   *
   * <p>E.g "Hello, world!" => "hello, world!"
   *
   * @param str The string to uncapitalize
   * @return The given string uncapitalized
   */
  public static String uncapitalize(String str) {
    if (str == null || "".equals(str)) {
      return str;
    }
    char c = Character.toLowerCase(str.charAt(0));
    return c + str.substring(1);
  }

  /**
   * Convert the first character in the given string to upper case.
   *
   * <p>E.g "hello, world!" => "Hello, world!"
   *
   * @param str The string to capitalize
   * @return The given string capitalized
   */
  public static String capitalize(String str) {
    if (str == null || "".equals(str)) {
      return str;
    }
    char c = Character.toUpperCase(str.charAt(0));
    return c + str.substring(1);
  }

  /**
   * Convert a leading acronym in the given string to lower case.
   *
   * <pre>
   * lowerCaseAcronymPrefix("a")      => "a"
   * lowerCaseAcronymPrefix("A")      => "a"
   * lowerCaseAcronymPrefix("B")      => "b"
   * lowerCaseAcronymPrefix("AB")     => "ab"
   * lowerCaseAcronymPrefix("ABC")    => "abc"
   * lowerCaseAcronymPrefix("ABc")    => "aBc"
   * lowerCaseAcronymPrefix("AbC")    => "abC"
   * </pre>
   *
   * @param str The string with an acronym to prefix to lower case
   * @return The given string with acronym in lower case
   */
  public static String lowerCaseAcronymPrefix(String str) {
    if (str == null || "".equals(str)) {
      return str;
    }
    // The first lowercase character at i starts a word whose capital sits at i-1, so only
    // characters before i-1 are lowered. For example "ABc" with i=2 gives "a" + "Bc". Digits are
    // not lowercase, so "AB1" becomes "ab1".
    for (int i = 0; i < str.length(); i++) {
      if (Character.isLowerCase(str.charAt(i))) {
        if (i == 0) {
          return str;
        }
        if (i == 1) {
          return Strings.uncapitalize(str);
        }
        return str.substring(0, i - 1).toLowerCase() + str.substring(i - 1);
      }
    }
    return str.toLowerCase();
  }

  /**
   * Strip the ANSI escape sequences from the specified string.
   *
   * @param str The string to strip
   * @return The given string without escape sequences
   */
  public static String stripAnsiEscapes(String str) {
    if (str == null || "".equals(str)) {
      return str;
    }
    return str.replaceAll("(?:\u001b\\[[0-?]*[ -/]*[@-~])", "");
  }

  /**
   * Split a simple camel case string in to its component words with capitalization and replace by
   * space.
   *
   * @param str The string to split
   * @return The given string with each word separated by space
   */
  public static String splitCamelCase(String str) {
    if (str == null || "".equals(str)) {
      return str;
    }
    // Any character other than an ASCII letter, digit or underscore returns the input unchanged.
    if (!str.matches("^[A-Za-z0-9_]*$")) {
      return str;
    }
    // "fooBarBaz" gives "Foo Bar Baz" and "my_value" gives "My value". A break is inserted only
    // after a lowercase letter or digit, so "HTMLParser" stays unchanged.
    return capitalize(str.replaceAll("([a-z0-9])([A-Z])", "$1 $2").replace('_', ' '));
  }

  /**
   * Check if a string startsWith any of the given prefixes.
   *
   * @param prefixes The prefixes to check against
   * @param str The string to check
   * @return true if str starts with any of the given prefixes, false otherwise
   */
  public static boolean startsWithAny(List<String> prefixes, String str) {
    // An empty list gives false; an empty prefix matches every string.
    return prefixes.stream().anyMatch(s -> str.startsWith(s));
  }

  /**
   * Apply negation to the given string when false.
   *
   * @param str The string to apply negation to
   * @param positive False to negate the string, true otherwise
   * @return The string with or without negation, depending on argument
   */
  public static String applyNegation(String str, boolean positive) {
    if (positive) {
      return str;
    }
    // No parentheses are added, e.g. "a && b" becomes "!a && b".
    return new StringBuilder().append('!').append(str).toString();
  }

  /**
   * Split a string on line endings.
   *
   * @param str The string to split
   * @return An array of the string split into its lines. An empty array is returned for null input.
   */
  public static String[] splitLines(@Nullable String str) {
    if (str == null) return new String[0];
    // Limit -1 keeps trailing empty lines, so "a\n" gives ["a", ""] and "" gives [""]. Both \n and
    // \r\n split; a lone \r does not.
    final String[] lines = str.split("\\r?\\n", -1);
    return (lines == null ? new String[0] : lines);
  }

  /**
   * Splits a comma-separated list of Java patterns into a list.
   *
   * <p>The input pattern follows the given format:
   *
   * <ul>
   *   <li>An empty string is read as an empty package pattern filter.
   *   <li>Strings are trimmed to remove redundant whitespaces and empty patterns are ignored.
   * </ul>
   *
   * @param str The string to be split and formatted.
   * @return The list of strings extracted from the input string.
   */
  public static List<String> splitCommaList(String str) {
    // "" gives an empty list, and " a, ,b " gives ["a", "b"].
    return Arrays.stream(str.split(","))
        .map(String::trim)
        .filter(s -> !s.isEmpty())
        .collect(Collectors.toList());
  }

  /** Coverage accumulated from the recorded suites */
  private final EdgeCoverage ec = new EdgeCoverage();

  @Override
  public boolean hasNewCoverage(TestSuite suite) {
    // Only checks for edges not yet recorded; record must be called separately to add them.
    if (!ec.containsAll(suite.coverage)) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isEmpty() {
    return ec.isEmpty();
  }

  @Override
  public void record(TestSuite suite) {
    addCoverage(suite.coverage);
  }

  public boolean addCoverage(EdgeCoverage suiteCoverageMap) {
    return this.ec.addAll(suiteCoverageMap);
  }

  @Override
  public String toString() {
    return ec.toString();
  }
}
