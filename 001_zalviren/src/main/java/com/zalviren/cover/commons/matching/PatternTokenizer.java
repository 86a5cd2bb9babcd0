/*
 * Splits strings into alternating text and separator tokens using one regex or several competing
 * ones. As a value provider, it offers its position as the rank of each candidate type.
 */
package com.zalviren.cover.commons.matching;

import com.zalviren.fuzztest.generators.FieldValueSpec;
import com.zalviren.fuzztest.generators.ValueProvider;
import com.zalviren.fuzztest.generators.RankedValue;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.TypeTerms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** A pattern tokenizer that splits strings into text and separator tokens. */
public class PatternTokenizer implements ValueProvider {

  private int position;

  public PatternTokenizer() {}

  public PatternTokenizer(int initialPosition) {
    this.position = initialPosition;
  }

  @Override
  public List<RankedValue> provide(TypeDescriptor2 type, FieldValueSpec fieldValSpec) {
    List<RankedValue> ret = new ArrayList<>();
    // The Object type gets two candidates: boxed int ranked at position and String one below it,
    // so position 5 gives ranks 5 and 4. Any other type comes back alone at position.
    if (type.equals(TypeTerms.objectType)) {
      ret.add(new RankedValue(TypeTerms.intBoxedType, position, this));
      ret.add(new RankedValue(TypeTerms.stringType, position - 1, this));
    } else {
      ret.add(new RankedValue(type, position, this));
    }
    return ret;
  }

  public enum TokenType {
    TEXT,
    SEPARATOR
  }

  /**
   * Represents a token in a segmented string.
   *
   * <p>Instances of this class will represent one of two types of value: either a segment of the
   * string between separators (such as whitespace), or the separators themselves.
   */
  public static final class Token {
    public final TokenType type;
    public final String text;

    private Token(TokenType type, String text) {
      this.type = type;
      this.text = text;
    }

    public static Token text(String valueString) {
      return new Token(TokenType.TEXT, valueString);
    }

    public static Token separator(String valueString) {
      return new Token(TokenType.SEPARATOR, valueString);
    }
  }

  public static List<Token> tokenize(Pattern pattern, String input) {
    List<Token> tokens = new ArrayList<>();
    Matcher matcher = pattern.matcher(input);
    int offset = 0;
    // Each match adds the text before it and then the separator, so the list starts and ends with
    // a text token, which may be empty. For example "," on "a,,b" gives a , "" , b, and empty
    // input gives one empty text token.
    while (matcher.find()) {
      String text = input.substring(offset, matcher.start());
      tokens.add(Token.text(text));
      tokens.add(Token.separator(matcher.group()));
      offset = matcher.end();
    }
    tokens.add(Token.text(input.substring(offset)));
    return tokens;
  }

  public static List<Token> tokenizeAll(List<Pattern> patterns, String input) {
    List<Token> tokens = new ArrayList<>();
    List<Matcher> matchers =
        patterns.stream().map(pattern -> pattern.matcher(input)).collect(Collectors.toList());
    int offset = 0;
    int searchFrom = 0;
    // The loop stops when no matcher finds anything from searchFrom, or when searchFrom passes the
    // input length, since Matcher.find(int) throws beyond it.
    for (Optional<Matcher> m = findNextMatch(matchers, searchFrom);
        m.isPresent();
        m = searchFrom <= input.length() ? findNextMatch(matchers, searchFrom) : Optional.empty()) {
      String text = input.substring(offset, m.get().start());
      tokens.add(Token.text(text));
      tokens.add(Token.separator(m.get().group()));
      offset = m.get().end();
      // A zero-length match leaves offset at its start, so searching from there would find it
      // again. Moving one on keeps the loop progressing, while the next text still begins at
      // offset.
      searchFrom = m.get().start() == offset ? offset + 1 : offset;
    }
    tokens.add(Token.text(input.substring(offset)));
    return tokens;
  }

  private static Optional<Matcher> findNextMatch(final List<Matcher> matchers, final int offset) {
    Comparator<Matcher> firstMatchComparator =
        (a, b) -> {
          if (a.start() == b.start()) {
            return a.end() - b.end();
          }
          // max picks the earliest start, because b.start - a.start ranks lower starts higher, and
          // on a tie the longer match wins. For example "a" and "ab" on "xab" both start at 1, and
          // "ab" is chosen.
          return b.start() - a.start();
        };
    return matchers.stream().filter(m -> m.find(offset)).max(firstMatchComparator);
  }
}
