/*
 * Builds Predicate<ValueRequest> filters that decide which value requests a generator rule applies
 * to. They match a regex against the owning method's class name, its method name, the request
 * label, or one string joining signature and label, and they combine filters with AND or OR. Each
 * filter is an immutable class whose toString renders a readable rule, so combined filters print
 * as nested expressions. The class, method and parameter filters return false when the owner or
 * label is null, while the concatenated filter substitutes defaults instead.
 */
package com.zalviren.fuzztest.rules;

import com.zalviren.analysis.constraints.AnalysisState;
import com.zalviren.cover.util.PathSearch;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.resolve.ValueRequest;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.expression.step.Step;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContextPredicates {

  public static Predicate<ValueRequest> anyContext() {
    return new AnyContext();
  }

  /**
   * The class-name test runs first, and the method-name test runs only when it fails, because the
   * OR wrapper short-circuits.
   */
  public static Predicate<ValueRequest> classOrMethodMatches(Pattern pattern) {
    Predicate<ValueRequest> withClassName = classNameMatches(pattern);
    Predicate<ValueRequest> withMethodName = methodNameMatches(pattern);
    return new OrPredicate(withClassName, withMethodName);
  }

  public static Predicate<ValueRequest> classNameMatches(Pattern pattern) {
    return new ClassNamePredicate(pattern);
  }

  public static Predicate<ValueRequest> methodNameMatches(Pattern pattern) {
    return new MethodNamePredicate(pattern);
  }

  public static Predicate<ValueRequest> parameterNameMatches(Pattern pattern) {
    return new ParameterNamePredicate(pattern);
  }

  public static Predicate<ValueRequest> concatenatedMatches(Pattern pattern) {
    return new ConcatenatedPredicate(pattern);
  }

  public static Predicate<ValueRequest> and(Predicate<ValueRequest> first, Predicate<ValueRequest> second) {
    return new AndPredicate(first, second);
  }

  /**
   * Tests the owner's class name with Matcher.matches, so the pattern has to cover the whole name
   * rather than just a substring of it.
   */
  static final class ClassNamePredicate implements Predicate<ValueRequest> {

    private final Pattern pattern;

    public ClassNamePredicate(Pattern pattern) {
      this.pattern = pattern;
    }

    @Override
    public final boolean test(ValueRequest request) {
      // A request with no owner gives false. For example, "Foo.*" matches a class name that starts
      // with Foo, but it does not match one that merely contains Foo.
      return Optional.ofNullable(request.getOwner())
          .map(MethodSignature::getClassName)
          .map(pattern::matcher)
          .map(Matcher::matches)
          .orElse(false);
    }

    @Override
    public final String toString() {
      return "className=~" + pattern.pattern();
    }
  }

  static final class MethodNamePredicate implements Predicate<ValueRequest> {

    private final Pattern pattern;

    public MethodNamePredicate(Pattern pattern) {
      this.pattern = pattern;
    }

    @Override
    public final boolean test(ValueRequest request) {
      // Same shape as the class-name test, but applied to the owner's method name, so a null owner
      // again gives false.
      return Optional.ofNullable(request.getOwner())
          .map(MethodSignature::getMethodName)
          .map(pattern::matcher)
          .map(Matcher::matches)
          .orElse(false);
    }

    @Override
    public final String toString() {
      return "methodName=~" + pattern.pattern();
    }
  }

  static final class ParameterNamePredicate implements Predicate<ValueRequest> {

    private final Pattern pattern;

    public ParameterNamePredicate(Pattern pattern) {
      this.pattern = pattern;
    }

    @Override
    public final boolean test(ValueRequest request) {
      // Only the request label is examined, and a null label never matches, even for a pattern
      // like ".*".
      return Optional.ofNullable(request.getLabel())
          .map(pattern::matcher)
          .map(Matcher::matches)
          .orElse(false);
    }

    @Override
    public final String toString() {
      return "parameterName=~" + pattern.pattern();
    }
  }

  static final class ConcatenatedPredicate implements Predicate<ValueRequest> {

    private final Pattern pattern;

    public ConcatenatedPredicate(Pattern pattern) {
      this.pattern = pattern;
    }

    @Override
    public final boolean test(ValueRequest request) {
      // With no owner, the fallback ".:" plus the separator below gives a string starting ".::".
      // For example, no owner and label "cfg" yields ".::cfg".
      String owner =
          Optional.ofNullable(request.getOwner())
              .map(MethodSignature::toSignatureString)
              .orElse(".:");
      // A null label becomes empty, so the tested string then ends with the ":" separator.
      String parameterName = Optional.ofNullable(request.getLabel()).orElse("");
      // The match is anchored to the whole "<signature>:<label>" string, so patterns usually need
      // leading or trailing ".*".
      return pattern.matcher(owner + ":" + parameterName).matches();
    }

    @Override
    public final String toString() {
      return "concatenated=~" + pattern.pattern();
    }
  }

  static final class AnyContext implements Predicate<ValueRequest> {

    @Override
    public final boolean test(ValueRequest request) {
      // Returns true for every request, including null, since the argument is never read.
      return true;
    }

    @Override
    public final String toString() {
      return "any context";
    }
  }

  static final class AndPredicate implements Predicate<ValueRequest> {

    private final Predicate<ValueRequest> first;
    private final Predicate<ValueRequest> second;

    /**
     * The constructor is private, so instances come only from the and() factory.
     */
    private AndPredicate(Predicate<ValueRequest> first, Predicate<ValueRequest> second) {
      this.first = first;
      this.second = second;
    }

    @Override
    public final boolean test(ValueRequest valueRequest) {
      // Predicate.and short-circuits, so the second filter is not evaluated when the first returns
      // false.
      return first.and(second).test(valueRequest);
    }

    @Override
    public final String toString() {
      // No parentheses are added here, while OR output is parenthesized. A mix therefore prints as
      // "(a || b) && c" without ambiguity.
      return String.format("%s && %s", first, second);
    }
  }

  static final class OrPredicate implements Predicate<ValueRequest> {

    private final Predicate<ValueRequest> first;
    private final Predicate<ValueRequest> second;

    /**
     * The constructor is private, so OR filters are built only by classOrMethodMatches.
     */
    private OrPredicate(Predicate<ValueRequest> first, Predicate<ValueRequest> second) {
      this.first = first;
      this.second = second;
    }

    @Override
    public final boolean test(ValueRequest valueRequest) {
      // Predicate.or short-circuits, so the second filter runs only when the first returns false.
      return first.or(second).test(valueRequest);
    }

    @Override
    public final String toString() {
      return String.format("(%s || %s)", first, second);
    }
  }

  public List<Pair<String, BlockResult>> namedResults = new ArrayList<>();
  public Map<String, PathSearch> bindings = new TreeMap<>();
  public List<Step> steps = new ArrayList<>();
  public AnalysisState analysisState;
  public Map<String, BlockResult> resultsByName = new LinkedHashMap<>();
}
