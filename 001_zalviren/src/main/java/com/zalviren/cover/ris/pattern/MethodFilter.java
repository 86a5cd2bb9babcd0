/*
 * Parses text filters made of a class pattern, optionally followed by method patterns in braces
 * separated by ';', and answers whether a class and method name pair falls inside a filter. Class
 * patterns have dots turned into slashes and become a NamePattern: '**' spans anything, '*' spans
 * one simple name, and anything else must match exactly. A filter without a method list accepts
 * every method of a matching class.
 */
package com.zalviren.cover.ris.pattern;

import com.zalviren.cover.ris.runtime.text.ObjectList;
import com.zalviren.cover.ris.runtime.text.ValueFormatter;

import javax.annotation.Nullable;

/**
 * Limits matched method's scope to a given set of class name patterns
 * and, optionally, a set of method names or patterns.
 */
public class MethodFilter {
  private final NamePattern classPattern;
  @Nullable
  private final ObjectList<NamePattern> methodPatterns;

  private static NamePattern toPattern(final String pattern) {
    // Only the first '**' or '*' splits the pattern, and later wildcards stay literal text in the
    // suffix. Example: 'com.foo.*' gives prefix 'com/foo/', so it matches 'com/foo/Bar' but not
    // 'com/foo/bar/Baz' or 'com/foo/Bar$In'.
    final String sep = pattern.replace('.', '/');
    NamePattern found;
    // '**' is checked first because the '*' search would also find it and give the narrower
    // simple-name test.
    if ((found = NamePattern.split(sep, "**", NamePattern.anyTest)) != null) {
      return found;
    }
    if ((found = NamePattern.split(sep, "*", NamePattern.simpleNameTest)) != null) {
      return found;
    }
    return NamePattern.exact(sep);
  }

  public static MethodFilter[] parse(final String... patterns) {
    final MethodFilter[] result = new MethodFilter[patterns.length];
    for (int i = 0; i < patterns.length; ++i) {
      final String pattern = patterns[i];
      final ObjectList<NamePattern> methodPatterns = new ObjectList<NamePattern>();
      final MethodFilter method;
      final int paren = pattern.indexOf('{');
      if (paren != -1) {
        // With no '}' this is -1, which is below paren, so the error below also covers a missing
        // bracket.
        final int end = pattern.lastIndexOf('}');
        if (end < paren) {
          throw new IllegalArgumentException(
              "'" + pattern + "': syntax error, cannot find closing '}' bracket");
        }
        final NamePattern classPattern = toPattern(pattern.substring(0, paren).trim());
        // Example: 'com.foo.Bar{get*;set*}' gives class 'com/foo/Bar' and method text 'get*;set*'.
        // Text after the last '}' is not used.
        final String methodsStr = pattern.substring(paren + 1, end).trim();
        if (methodsStr.contains(",")) {
          throw new IllegalArgumentException("'" + pattern
              + "': syntax error, use ';' instead of ',' to separate method name patterns");
        }
        final ObjectList<String> rawPatterns = ValueFormatter.split(methodsStr, ';');
        // The fresh list from this iteration becomes the filter's own method list.
        method = findAllMatching(classPattern, methodPatterns, rawPatterns);
      } else {
        method = new MethodFilter(toPattern(pattern.trim()));
      }
      result[i] = method;
    }
    return result;
  }

  private static MethodFilter findAllMatching(final NamePattern classPattern,
      final ObjectList<NamePattern> methodPatterns,
      final ObjectList<String> rawPatterns) {
    for (final String raw : rawPatterns) {
      if (raw.isEmpty()) {
        continue;
      }
      final String pattern = raw.trim();
      if (pattern.indexOf(' ') != -1) {
        throw new IllegalArgumentException(
            "'" + pattern + "': invalid method pattern, cannot contain spaces");
      }
      NamePattern found = NamePattern.split(pattern, "*", NamePattern.anyTest);
      if (found == null) {
        found = NamePattern.exact(pattern);
      }
      // A bare '*' accepts every name, so the filter is built without a list and accepts all
      // methods.
      if (found.isUnrestricted()) {
        return new MethodFilter(classPattern);
      }
      methodPatterns.add(found);
    }
    // If every entry was empty, the list stays empty and no method name matches.
    return new MethodFilter(classPattern, methodPatterns);
  }

  private MethodFilter(final NamePattern classPattern, final ObjectList<NamePattern> methodPatterns) {
    this.classPattern = classPattern;
    this.methodPatterns = methodPatterns;
  }

  private MethodFilter(final NamePattern classPattern) {
    this.classPattern = classPattern;
    this.methodPatterns = null;
  }

  public boolean matchesMethod(final String name) {
    if (this.methodPatterns == null) {
      return true;
    }
    for (final NamePattern pattern : this.methodPatterns) {
      if (pattern.matches(name)) {
        return true;
      }
    }
    return false;
  }

  public boolean isAllMethods() {
    return this.methodPatterns == null;
  }

  public boolean matchesClass(final String className) {
    return this.classPattern.matches(className);
  }

  public boolean matches(final String className, final String methodName) {
    return this.matchesClass(className) && this.matchesMethod(methodName);
  }
}
