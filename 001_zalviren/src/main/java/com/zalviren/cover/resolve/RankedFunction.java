package com.zalviren.cover.resolve;

import com.zalviren.tir.BlockResult;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;

import java.util.function.Function;

/** Ranked candidate function producing a block result. */
public final class RankedFunction implements Comparable {

  /** Possible replacement value expression. */
  public final Function<Step, BlockResult> evaluator;

  /** Ranking index. */
  public final int rank;

  /** Creator of candidate value. */
  private final CandidateProvider provider;

  /** Required flag. */
  private final boolean required;

  /** From evaluator, rank, provider and required flag. */
  public RankedFunction(
      Function<Step, BlockResult> evaluator,
      int rank,
      CandidateProvider provider,
      boolean required) {
    this.evaluator = evaluator;
    this.rank = rank;
    this.provider = provider;
    this.required = required;
  }

  @Override
  public final String toString() {
    // Runs the evaluator to build the text, so every call evaluates again.
    return evaluate().toString() + " provided by " + provider.getClass().getSimpleName();
  }

  /** True if other ranked function provides same result. */
  public final boolean sameValueAs(Object object) {
    if (this == object) return true;
    if (object == null) return false;
    if (getClass() != object.getClass()) return false;
    RankedFunction other = (RankedFunction) object;
    BlockResult function = evaluate();
    BlockResult result = other.evaluate();
    return function.hasSameSteps(result);
  }

  /** Steps hash code. */
  public final int hashValue() {
    // Gives the same value for functions that sameValueAs treats as equal, as long as stepsHash
    // agrees with hasSameSteps.
    return evaluate().stepsHash();
  }

  /** Get evaluation result for comparison or reporting. */
  private BlockResult evaluate() {
    // Each call applies the evaluator to a fresh immediate expression of Object type with a null
    // value. Results depend only on what the evaluator builds from that input.
    return evaluator.apply(new ImmediateExpression(TypeTerms.objectType, null));
  }

  public final boolean getRequired() {
    return this.required;
  }

  @Override
  public final int compareTo(Object object) {
    RankedFunction ranked = (RankedFunction) object;
    return Integer.compare(rank, ranked.rank);
  }
}
