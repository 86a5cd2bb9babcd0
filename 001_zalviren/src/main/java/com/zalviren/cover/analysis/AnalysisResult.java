package com.zalviren.cover.analysis;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.stream.Candidates;
import com.zalviren.cover.commons.util.ExecutionSummary;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

/** Base class of results received from analysis engine. */
public abstract class AnalysisResult {

  private MethodGroup method;
  protected final ExecutionSummary statistics;
  // general messages related to the entire analysis result
  private List<BaseMessage> messages;

  /**
   * Construct a new analysis result.
   *
   * @param method Method set under test
   * @param statistics Analysis statistics
   * @param messages Messages related to the entire analysis result
   */
  protected AnalysisResult(
      MethodGroup method, ExecutionSummary statistics, List<BaseMessage> messages) {
    this.method = method;
    this.statistics = statistics;
    this.messages = messages;
  }

  /**
   * Getter for method
   *
   * @return {@link MethodGroup} being generated.
   */
  public final MethodGroup getMethod() {
    return method;
  }

  /**
   * Getter for statistics
   *
   * @return {@link ExecutionSummary} of the analysis.
   */
  public final ExecutionSummary getStatistics() {
    return statistics;
  }

  /**
   * Getter for the messages related to the entire analysis result.
   *
   * @return the messages.
   */
  public final List<BaseMessage> getMessages() {
    return messages;
  }

  /**
   * Replaces the messages related to the entire analysis result.
   *
   * @param messages the messages.
   */
  public final void setMessages(List<BaseMessage> messages) {
    this.messages = messages;
  }

  /** Successful result containing generated test cases */
  public static final class SuccessResult extends AnalysisResult {
    private final List<TestCase> results;

    /**
     * Construct a new success result.
     *
     * @param method with full method parameters and types.
     */
    public SuccessResult(
        MethodGroup method,
        ExecutionSummary statistics,
        List<TestCase> results,
        List<BaseMessage> messages) {
      super(method, statistics, messages);
      this.results = results;
    }

    /**
     * Getter for results
     *
     * @return the generated test cases.
     */
    public final List<TestCase> getResults() {
      return results;
    }

    @Override
    public final String toString() {
      return "Success for "
          + getMethod().toString()
          + " with "
          + results
          + " and analysis statistics "
          + statistics;
    }

    @Override
    public final int hashCode() {
      // Combines the base hash of method and statistics with results, matching equals. Messages
      // take part in neither.
      return Objects.hash(super.hashCode(), results);
    }

    @Override
    public final boolean equals(Object obj) {
      if (!super.equals(obj)) {
        return false;
      }
      // The cast cannot fail because the base equals has already required the same runtime class.
      return results.equals(((SuccessResult) obj).results);
    }
  }

  /** Result in case of any kind of Error during generation process */
  public static final class ErrorResult extends AnalysisResult {
    private final BaseMessage message;

    /**
     * Construct a new error result.
     *
     * @param message user message important for analysis
     */
    public ErrorResult(
        MethodGroup method,
        ExecutionSummary statistics,
        BaseMessage message,
        List<BaseMessage> messages) {
      super(method, statistics, messages);
      this.message = message;
    }

    /**
     * Getter for message
     *
     * @return {@link BaseMessage} being generated.
     */
    public final BaseMessage getMessage() {
      return message;
    }

    @Override
    public final String toString() {
      return "Error for "
          + getMethod().toString()
          + " with "
          + message.getClass().getSimpleName()
          + " and analysis statistics "
          + statistics;
    }

    @Override
    public final int hashCode() {
      return Objects.hash(super.hashCode(), message);
    }

    @Override
    public final boolean equals(Object obj) {
      if (!super.equals(obj)) {
        return false;
      }
      // The cast cannot fail for the same reason as in SuccessResult.equals.
      return message.equals(((ErrorResult) obj).message);
    }
  }

  @Override
  public int hashCode() {
    // Messages are left out of both hashCode and equals, so results that differ only in messages
    // compare equal.
    return Objects.hash(method, statistics);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Compares exact classes, not instanceof, so a SuccessResult never equals an ErrorResult and
    // the subclass casts after super.equals cannot fail.
    if (getClass() != obj.getClass()) {
      return false;
    }
    AnalysisResult other = (AnalysisResult) obj;
    return this.method.equals(other.method) && this.statistics.equals(other.statistics);
  }

  /**
   * Convert analysis result to candidates Candidate represents Json encoded set of data that
   * consist of name and set of strings representing unique data. Candidate is intended for easy
   * conversion between processes and comparison of results.
   *
   * @param resultOptional the analysis result
   * @return candidates
   */
  public static Candidates toReport(Optional<AnalysisResult> resultOptional) {
    // An absent result yields empty candidates, not an error.
    if (!resultOptional.isPresent()) {
      return Candidates.empty();
    }

    final AnalysisResult analysisResult = resultOptional.get();

    // produce messages
    final List<String> messages =
        analysisResult.messages.stream().map(BaseMessage::jsonOf).collect(Collectors.toList());

    // Any result that is not a SuccessResult is handled as an ErrorResult. The assert below runs
    // only with assertions enabled; otherwise another subtype fails at the cast with
    // ClassCastException.
    if (analysisResult instanceof AnalysisResult.SuccessResult) {
      final List<String> jsonResults = new ArrayList<>();
      for (final TestCase testCase : ((AnalysisResult.SuccessResult) analysisResult).getResults()) {
        // Each test case becomes one JSON object with key "tir", plus "qualityRating" only when
        // one is present.
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("tir", TirSerializer.serialize(testCase.tir));
        if (testCase.qualityRating != null) {
          jsonObject.put("qualityRating", testCase.qualityRating.toJson());
        }
        jsonResults.add(jsonObject.toString());
      }

      // A success gives one JSON string per test case. An error instead uses ofNamed with the
      // single serialized error message.
      return Candidates.of(
          analysisResult.method.getMethods(),
          jsonResults,
          analysisResult.statistics.toJson().toString(),
          messages);
    } else {
      assert analysisResult instanceof AnalysisResult.ErrorResult
          : "Analysis result expected to be Error";
      final String error = ((AnalysisResult.ErrorResult) analysisResult).getMessage().jsonOf();
      return Candidates.ofNamed(
          analysisResult.method.getMethods(),
          analysisResult.statistics.toJson().toString(),
          error,
          messages);
    }
  }
}
