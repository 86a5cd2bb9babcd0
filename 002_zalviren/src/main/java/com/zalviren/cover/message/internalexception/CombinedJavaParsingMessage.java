/*
 * Collects parsing problems, each a severity plus text, into one message, and names the generated
 * test source when that test is at fault. Callers build it fluently: withProblem appends to the
 * problem list and withTestAtFault sets the source, and each returns this so the calls chain.
 * getMessage then joins a header with the problems in the order they were added.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class CombinedJavaParsingMessage extends InternalMessage {

  /**
   * One parsing problem; the JsonCreator constructor lets Jackson rebuild it from its severity and
   * message fields.
   */
  public static class Problem {
    public final Severity severity;
    public final String message;

    @JsonCreator
    public Problem(
        @JsonProperty("severity") Severity severity, @JsonProperty("message") String message) {
      this.severity = severity;
      this.message = message;
    }

    @Override
    public String toString() {
      // Renders as, for example, ERROR - Oh, oh, oh!, the form used for each line of the problem
      // list.
      return severity + " - " + message;
    }
  }

  public enum Severity {
    ERROR,
    INFO,
    WARNING,
  }

  /**
   * Kept in insertion order; getProblems hands out this same list, so changes made through it show
   * up in getMessage.
   */
  private final List<Problem> problems = new ArrayList<>();

  /**
   * Source of the created test that failed to parse. {@code null}
   * if there's no test that Cover is at fault for.
   */
  @Nullable public String testInsert = null;

  @Override
  @JsonIgnore
  public String getMessage() {
    // The header depends on testInsert: null gives the generic line, otherwise the test source
    // follows a line break.
    String message =
        (testInsert == null)
            ? "Cover encountered problems while parsing."
            : "The test that Cover has created has failed to parse correctly: \n" + testInsert;

    // With no problems the header is returned alone, with no trailing section.
    if (problems.isEmpty()) {
      return message;
    }

    StringBuilder problemDescription = new StringBuilder();
    problemDescription.append("\n\nProblems caught:\n");
    // Each entry ends in a newline, so one ERROR problem appends a blank line, Problems caught:,
    // then ERROR - Oh, oh, oh! followed by a newline.
    problems.forEach(problem -> problemDescription.append(problem.toString()).append("\n"));

    return message + problemDescription;
  }

  public CombinedJavaParsingMessage withProblem(Severity severity, String message) {
    this.problems.add(new Problem(severity, message));
    return this;
  }

  public List<Problem> getProblems() {
    return problems;
  }

  @TestingOnly
  static List<CombinedJavaParsingMessage> createTestInstances() {
    // The two samples cover both header branches: an empty message, and one with a problem and a
    // test at fault.
    return Arrays.asList(
        new CombinedJavaParsingMessage(),
        new CombinedJavaParsingMessage()
            .withProblem(Severity.ERROR, "Oh, oh, oh!")
            .withTestAtFault("A test"));
  }

  public CombinedJavaParsingMessage withTestAtFault(String testInsert) {
    this.testInsert = testInsert;
    return this;
  }
}
