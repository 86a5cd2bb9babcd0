package com.zalviren.tir;

import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.utils.AnyMatchSupport;
import com.zalviren.util.TirUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** Represents a block of steps with a distinguished result step. */
public final class BlockResult implements StepContainer {

  /**
   * Invariant: result is one of the block's steps. Like distinctness, this is only asserted.
   */
  private final StepBlock block;
  private final Step result;

  public static BlockResult ofStep(Step step) {
    // A one-step block whose result is that step.
    return new BlockResult(Collections.singletonList(step), step);
  }

  public BlockResult(List<Step> steps, Step result) {
    this(new StepBlock(steps), result);
  }

  private BlockResult(StepBlock block, Step result) {
    // Checked only when assertions are enabled.
    assert block.getSteps().contains(result) : "The result step is missing from the block";
    this.block = block;
    this.result = result;
  }

  public final Step getResult() {
    return this.result;
  }

  @Override
  public final List<Step> getSteps() {
    return block.getSteps();
  }

  /**
   * Compares whether two block results reference the same sequence (list) of {@link Step}s,
   * independently of the result step.
   *
   * @param other the object to compare with this BlockResult
   * @return {@code true} if this and {@code other} refer to the same sequence of
   *     {@link Step}s, {@code false} otherwise
   */
  public final boolean hasSameSteps(Object other) {
    // other must be a non-null BlockResult, because it is cast without a check. Steps are compared
    // in order and the result step is ignored.
    return TirUtils.equalLists(this.block.getSteps(), ((BlockResult) other).block.getSteps());
  }

  /**
   * Returns a hash code value of the sequence of referenced {@link Step}s.
   */
  public final int stepsHash() {
    // Pairs with hasSameSteps: it hashes only the step sequence, not the result.
    return TirUtils.hashList(this.block.getSteps(), 3);
  }

  @Override
  public final String toString() {
    StringBuilder result = new StringBuilder();
    result.append(this.result.getKind()).append(": ").append("{ ")
        .append(TirUtils.formatList(block.getSteps()));
    result.append("}");
    return result.toString();
  }

  /**
   * Executes the given {@code expandFn} function on the result and merges its results with
   * originally wrapped BlockResult.
   *
   * @param expandFn the function to apply on the result
   * @return a BlockResult returned by {@code expandFn} merged with the original BlockResult.
   */
  public final BlockResult flatMap(Function<Step, BlockResult> expandFn) {
    // Copies the list so this block stays unchanged. From [a, b] with result b, expandFn(b)
    // returning [c] gives [a, b, c] with result c. The returned steps must not already be in this
    // block, or the distinctness assertion fails.
    List<Step> steps = new ArrayList<>(block.getSteps());
    BlockResult replacement = expandFn.apply(this.result);
    steps.addAll(replacement.block.getSteps());
    return new BlockResult(steps, replacement.result);
  }

  /**
   * Delegates to {@code flatMap}, wrapping the mapped step as a single-step BlockResult.
   *
   * @param expandFn the function to apply on the result
   * @return a BlockResult returned by {@code expandFn} merged with the original BlockResult.
   */
  public final BlockResult map(Function<Step, Step> expandFn) {
    // expandFn must return a step not already in the block, for the same reason.
    return flatMap(step -> BlockResult.ofStep(expandFn.apply(step)));
  }

  /**
   * Computes the distance between the two given steps within this block.
   *
   * @param point the reference point on the block
   * @param result the reference position on the result
   * @return the distance between the two steps
   */
  public final int distance(Step point, Step result) {
    return AnyMatchSupport.distance(block, point, result);
  }
}
