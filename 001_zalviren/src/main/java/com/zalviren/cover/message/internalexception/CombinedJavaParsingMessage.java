/*
 * Gathers parsing problems, each a severity plus text, and optionally the generated test source
 * that failed to parse, then joins them into one report. Callers chain withProblem and
 * withTestAtFault on a new instance in any order, because both change this object and return it.
 * getMessage picks its header by whether a test was attached, then appends one line per problem.
 */
package com.zalviren.cover.message.internalexception;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Represents the combined list of problems reported while parsing a test and the content of that
 * test.
 */
public class CombinedJavaParsingMessage extends InternalMessage {

  /**
   * Represents the severity of the problem reported.
   */
  public enum Severity {
    ERROR,
    INFO,
    WARNING;
  }

  /**
   * A single reported problem that Jackson builds through the annotated constructor; toString
   * gives the form used in the report, for example "ERROR - Oh, oh, oh!".
   */
  public static class Problem {

    public final Severity severity;
    public final String message;

    @JsonCreator
    public Problem(
        @JsonProperty("severity") Severity severity,
        @JsonProperty("message") String message) {
      this.severity = severity;
      this.message = message;
    }
    @Override
    public String toString() {
      return severity + " - " + message;
    }
  }

  /**
   * Kept in insertion order. getProblems returns this live list, so entries added through it also
   * appear in getMessage.
   */
  private final List<Problem> problems = new ArrayList<>();

  public CombinedJavaParsingMessage withProblem(Severity severity, String message) {
    problems.add(new Problem(severity, message));

    return this;
  }

  public List<Problem> getProblems() { return problems;}

  @Nullable
  public String testInsert = null;

  /**
   * Replaces any earlier test text; setting it back to null restores the general parsing header.
   */
  public CombinedJavaParsingMessage withTestAtFault(String test) {
    testInsert = test;

    return this;
  }

  @Override @JsonIgnore
  public String getMessage() {
    String message = testInsert == null
        ? "Cover encountered problems while parsing."
        : "The test that Cover has created has failed to parse correctly: \n" + testInsert;

    // With no problems the header is returned alone, without the "Problems caught" section.
    if (problems.isEmpty()) {
      return message;
    }

    // Example: test "A test" with one ERROR problem gives the test header, the test text, a blank
    // line, "Problems caught:", then "ERROR - Oh, oh, oh!" and a newline.
    StringBuilder additional = new StringBuilder("\n\nProblems caught:\n");
    problems.forEach(problem -> additional.append(problem.toString()).append("\n"));
    return message + additional;
  }

  static List<CombinedJavaParsingMessage> createTestInstances() {
    return Arrays.asList(
        new CombinedJavaParsingMessage(),
        new CombinedJavaParsingMessage()
            .withProblem(Severity.ERROR, "Oh, oh, oh!")
            .withTestAtFault("A test"));
  }
}
