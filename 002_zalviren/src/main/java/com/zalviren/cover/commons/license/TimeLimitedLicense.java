/*
 * A License.Type whose text says it is time limited and, when an expiry is set, names its date; it
 * also holds static regex tokenizers. tokenize splits text around every match of one pattern.
 * tokenizeAny, at each step, takes the earliest and then longest match among several patterns.
 * Both alternate text and separator tokens and end with a text token, so the list has an odd
 * length.
 */
package com.zalviren.cover.commons.license;

import com.zalviren.assertion.generator.core.License;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class TimeLimitedLicense implements License.Type {

  public TimeLimitedLicense() {}

  public enum TokenType {
    TEXT,
    SEPARATOR,
  }

  public static final class Token {
    public final TokenType type;
    public final String text;

    private Token(TokenType type, String text) {
      this.type = type;
      this.text = text;
    }

    public static Token text(String text) {
      return new Token(TokenType.TEXT, text);
    }

    public static Token separator(String text) {
      return new Token(TokenType.SEPARATOR, text);
    }
  }

  /**
   * Text tokens can be empty: the pattern "," on "a,,b" gives "a", ",", "", ",", "b", and text
   * with no match gives one text token.
   */
  public static List<Token> tokenize(Pattern pattern, String text) {
    List<Token> tokens = new ArrayList<>();
    Matcher matcher = pattern.matcher(text);
    int start = 0;

    while (matcher.find()) {
      tokens.add(Token.text(text.substring(start, matcher.start())));
      tokens.add(Token.separator(matcher.group()));
      start = matcher.end();
    }
    tokens.add(Token.text(text.substring(start)));

    return tokens;
  }

  /**
   * find(fromIndex) resets each matcher, so the winner's start, end and group refer to that
   * search; matchers with no match are dropped, and max keeps the smallest start, then the largest
   * end.
   */
  private static Optional<Matcher> longestMatchFrom(List<Matcher> matchers, int fromIndex) {
    Comparator<Matcher> compareMatchers =
        (f, s) -> {
          if (f.start() == s.start()) {
            return f.end() - s.end();
          } else {
            return s.start() - f.start();
          }
        };

    return matchers
        .stream()
        .filter(matcher -> matcher.find(fromIndex))
        .max(compareMatchers);
  }

  public static List<Token> tokenizeAny(List<Pattern> patterns, String text) {
    List<Token> tokens = new ArrayList<>();
    List<Matcher> matchers =
        patterns
                .stream()
                .map(pattern -> pattern.matcher(text))
                .collect(Collectors.toList());
    int start = 0;

    // Each search resumes where the previous separator ended.
    for (Optional<Matcher> match = longestMatchFrom(matchers, 0);
         match.isPresent();
         match = longestMatchFrom(matchers, start)) {
      tokens.add(Token.text(text.substring(start, match.get().start())));
      tokens.add(Token.separator(match.get().group()));
      start = match.get().end();
    }
    tokens.add(Token.text(text.substring(start)));

    return tokens;
  }

  /**
   * Left null by the no-argument constructor, in which case toString names no date.
   */
  @Nullable private ZonedDateTime expiry;

  public TimeLimitedLicense(ZonedDateTime expiry) {
    this.expiry = expiry;
  }

  @Override
  public String toString() {
    String str = " is time limited";
    if (expiry != null) {
      // ISO_LOCAL_DATE prints only the date part, without time or zone.
      str += " and expires on " + expiry.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }
    return str;
  }
}
