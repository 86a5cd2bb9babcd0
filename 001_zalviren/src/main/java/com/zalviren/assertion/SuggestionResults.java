/*
 * Holds suggestion strings and failure messages produced by an assertion-suggestion run, in two
 * lists that callers can read and extend.
 */
package com.zalviren.assertion;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class SuggestionResults {

  private List<String> results;
  private List<String> failures;

  public SuggestionResults() {
    this(new ArrayList<>(), new ArrayList<>());
  }

  /**
   * The given lists are stored as passed, so the add methods mutate the caller's lists.
   */
  public SuggestionResults(List<String> results, List<String> failures) {
    this.results = results;
    this.failures = failures;
  }

  public static SuggestionResults withResults(List<String> results) {
    return new SuggestionResults(results, new ArrayList<>());
  }

  public List<String> getResults() {
    return results;
  }

  public SuggestionResults addResults(List<String> results) {
    this.results.addAll(results);
    return this;
  }

  public void filter(Predicate<String> predicate) {
    // Replaces results with a new list of the matching strings, so a list obtained earlier from
    // getResults keeps the unfiltered entries.
    results = results.stream()
        .filter(predicate)
        .collect(Collectors.toList());
  }

  public List<String> getFailures() {
    return failures;
  }

  public SuggestionResults addFailures(List<Throwable> failures) {
    // Stores only each throwable's toString, not its stack trace.
    failures.forEach(throwable -> this.failures.add(throwable.toString()));
    return this;
  }

  public SuggestionResults addFailureMessages(List<String> failureMessages) {
    failures.addAll(failureMessages);
    return this;
  }

}
