package com.zalviren.cover.analysis;

import com.zalviren.cover.commons.execution.Exceptions;
import com.zalviren.cover.commons.util.ExecutionSummary;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.ris.report.model.AnalysisReport;
import com.zalviren.tir.TirSerializer;
import com.zalviren.tir.TirTest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;

/**
 * The potentially complex result of a generate tests operation.
 *
 * <p>It is needed in case anything about the generate tests operation needs to be communicated
 * further up the chain.
 *
 * <p>For example when errors occur during the operation, the specifics of these can be contained
 * within the {@link AnalysisResult}.
 *
 * @see AnalysisEngine
 */
public abstract class AnalysisResult {

  /**
   * Build a result for a generate tests operation.
   *
   * @param target the target for the operation
   * @param statistics the {@link ExecutionSummary} summarising the operation
   * @param messages the messages from the operation
   */
  protected AnalysisResult(
      final ClassUnderTest target, ExecutionSummary statistics, List<BaseMessage> messages) {
    // The messages list is stored as given, not copied.
    this.target = target;
    this.statistics = statistics;
    this.messages = messages;
  }

  private ClassUnderTest target;
  protected final ExecutionSummary statistics;
  /**
   * Messages are excluded from equals and hashCode.
   */
  public final List<BaseMessage> messages;

  public static final class Success extends AnalysisResult {
    private final List<TirTest> tests;

    /**
     * Builds result for testcases.
     *
     * @param target target class for the operation
     * @param statistics execution summary
     * @param tests testcases
     * @param messages emitted messages during operation
     */
    public Success(
        ClassUnderTest target,
        ExecutionSummary statistics,
        List<TirTest> tests,
        List<BaseMessage> messages) {
      super(target, statistics, messages);
      this.tests = tests;
    }

    public final List<TirTest> getTests() {
      return tests;
    }

    @Override
    public final String toString() {
      return String.format(
          "Success for %s with %s and analysis statistics %s",
          getTarget().toString(), tests, statistics);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(super.hashCode(), tests);
    }

    @Override
    public final boolean equals(Object obj) {
      // The superclass equals checks the exact class, so the cast is safe. Tests must be non-null
      // or this throws.
      if (!super.equals(obj)) return false;
      return tests.equals(((Success) obj).tests);
    }
  }

  public static final class Failure extends AnalysisResult {
    private final BaseMessage error;

    /**
     * Constructor containing the error that a generate tests operation may produce
     *
     * @param target the target for the operation
     * @param statistics the {@link ExecutionSummary} summarising the operation
     * @param error the error that might be encountered
     * @param messages messages emitted during the operation
     */
    public Failure(
        final ClassUnderTest target,
        final ExecutionSummary statistics,
        BaseMessage error,
        List<BaseMessage> messages) {
      super(target, statistics, messages);
      this.error = error;
    }

    public final BaseMessage getError() {
      return error;
    }

    @Override
    public final String toString() {
      // Only the error's class name is shown, not its contents.
      return String.format(
          "Error for %s with %s and analysis statistics %s",
          getTarget().toString(), error.getClass().getSimpleName(), statistics);
    }

    @Override
    public final int hashCode() {
      return Objects.hash(super.hashCode(), error);
    }

    @Override
    public final boolean equals(Object obj) {
      if (!super.equals(obj)) return false;
      // Error must be non-null or this throws.
      return error.equals(((Failure) obj).error);
    }
  }

  public final ClassUnderTest getTarget() {
    return target;
  }

  public final ExecutionSummary getStatistics() {
    return statistics;
  }

  @Override
  public int hashCode() {
    return Objects.hash(target, statistics);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    // Exact class match: a Success never equals a Failure, even with the same target and
    // statistics.
    if (getClass() != obj.getClass()) return false;
    AnalysisResult other = (AnalysisResult) obj;
    return target.equals(other.target) && statistics.equals(other.statistics);
  }

  public static AnalysisReport toReport(final Optional<AnalysisResult> rs) {
    // An empty optional gives an empty report, not an error.
    if (!rs.isPresent()) {
      return AnalysisReport.empty();
    }

    final AnalysisResult res = rs.get();
    // Messages are serialized before checking the result kind. An IOException from any message is
    // rethrown unchecked and no report is built.
    final List<String> messages = Exceptions.call(() -> res.messages.stream().map((BaseMessage bm) -> {
      try {
        return bm.jsonOf();
      }
      catch (IOException e) {throw Exceptions.unchecked(e);}
    }).collect(Collectors.toList()));
    if (res instanceof AnalysisResult.Success) {
      List<String> tests = new ArrayList<>();
      for(TirTest r : ((AnalysisResult.Success) res).getTests()) {
        JSONObject item = new JSONObject();
        // Each test becomes one JSON string with "tir", plus "qualityRating" only when a rating
        // exists.
        item.put("tir", TirSerializer.serialize(r.tir));
        if (r.qualityRating != null) {
          item.put("qualityRating", r.qualityRating.value());
        }
        tests.add(item.toString());
      }
      return AnalysisReport.ofTests(res.target.getMethods(), tests, res.statistics.toJson().toString(), messages);
    } else {
      // Every non-Success is treated as Failure. Without -ea, another subclass fails at the cast
      // below with ClassCastException.
      assert res instanceof AnalysisResult.Failure : "Analysis result expected to be Error";
      String error;
      try {
        error = ((Failure) res).getError().jsonOf();
      }
      catch (IOException e) {
        // An error that cannot be serialized is treated as a programming error, not a recoverable
        // one.
        throw new AssertionError("AnalysisResult error expected to be serializable", e);
      }

      return AnalysisReport.ofError(res.target.getMethods(), res.statistics.toJson().toString(), error, messages);
    }
  }
}
