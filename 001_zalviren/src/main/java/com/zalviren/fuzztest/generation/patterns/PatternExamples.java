package com.zalviren.fuzztest.generation.patterns;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * An example string for a regular expression the code under test was seen matching input with:
 * each alternation takes its first branch, each quantified atom its least count (at least once),
 * and each one-character atom (a class, an escape, the dot) the first printable character it
 * matches.
 */
public final class PatternExamples {

  private final String regex;
  private int pos;

  private PatternExamples(String regex) {
    this.regex = regex;
  }

  /** A string the pattern matches; the pattern's own text when none is found. */
  public static String example(Pattern pattern) {
    try {
      String candidate = new PatternExamples(pattern.pattern()).alternation();
      if (pattern.matcher(candidate).matches()) {
        return candidate;
      }
    } catch (RuntimeException e) {
      // a construct this reading does not know: fall back below
    }
    return pattern.pattern();
  }

  private String alternation() {
    String first = sequence();
    while (pos < regex.length() && regex.charAt(pos) == '|') {
      pos++;
      sequence();
    }
    return first;
  }

  private String sequence() {
    StringBuilder out = new StringBuilder();
    while (pos < regex.length() && regex.charAt(pos) != '|' && regex.charAt(pos) != ')') {
      String atom = atom();
      int times = quantifier();
      for (int i = 0; i < times; i++) {
        out.append(atom);
      }
    }
    return out.toString();
  }

  private String atom() {
    char c = regex.charAt(pos);
    int start = pos++;
    switch (c) {
      case '(':
        boolean lookaround = false;
        if (regex.startsWith("?", pos)) {
          lookaround = regex.startsWith("?=", pos) || regex.startsWith("?!", pos)
              || regex.startsWith("?<=", pos) || regex.startsWith("?<!", pos);
          // skip the group's kind: ?: ?= ?! ?<= ?<! ?<name> ?flags:
          while (regex.charAt(pos) != ':' && regex.charAt(pos) != '>'
              && regex.charAt(pos) != '=' && regex.charAt(pos) != '!') {
            pos++;
          }
          pos++;
        }
        String inner = alternation();
        pos++; // ')'
        return lookaround ? "" : inner;
      case '^':
      case '$':
        return "";
      case '[':
        int depth = 1;
        while (depth > 0) {
          char d = regex.charAt(pos++);
          if (d == '\\') {
            pos++;
          } else if (d == '[') {
            depth++;
          } else if (d == ']' && pos - 1 > start + 1) {
            depth--;
          }
        }
        return firstMatching(regex.substring(start, pos));
      case '\\':
        char e = regex.charAt(pos++);
        if ("bBAGzZ".indexOf(e) >= 0) {
          return "";
        }
        if (e == 'Q') {
          int end = regex.indexOf("\\E", pos);
          String quoted = regex.substring(pos, end < 0 ? regex.length() : end);
          pos = end < 0 ? regex.length() : end + 2;
          return quoted;
        }
        if ((e == 'p' || e == 'P') && regex.charAt(pos) == '{') {
          pos = regex.indexOf('}', pos) + 1;
        } else if (e == 'x') {
          pos += regex.charAt(pos) == '{' ? regex.indexOf('}', pos) + 1 - pos : 2;
        } else if (e == 'u') {
          pos += 4;
        }
        return firstMatching(regex.substring(start, pos));
      default:
        return c == '.' ? firstMatching(".") : String.valueOf(c);
    }
  }

  /** How often the atom before stands in the example. */
  private int quantifier() {
    if (pos >= regex.length()) {
      return 1;
    }
    char q = regex.charAt(pos);
    int times;
    if (q == '?' || q == '*' || q == '+') {
      pos++;
      times = 1;
    } else if (q == '{') {
      int end = regex.indexOf('}', pos);
      String least = regex.substring(pos + 1, end).split(",")[0].trim();
      pos = end + 1;
      times = Integer.parseInt(least);
    } else {
      return 1;
    }
    // a lazy or possessive quantifier
    if (pos < regex.length() && (regex.charAt(pos) == '?' || regex.charAt(pos) == '+')) {
      pos++;
    }
    return times;
  }

  /** The first printable character the one-character expression matches. */
  private static String firstMatching(String characterExpression) {
    Pattern single = Pattern.compile(characterExpression);
    for (char c = ' '; c <= '~'; c++) {
      String s = String.valueOf(c);
      if (single.matcher(s).matches()) {
        return s;
      }
    }
    throw new PatternSyntaxException("no printable character", characterExpression, 0);
  }
}
