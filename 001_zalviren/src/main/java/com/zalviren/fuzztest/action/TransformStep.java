/*
 * Appends a block computed from the action's step. createPlan deep-copies the stored TIR, finds
 * the step in the copy and applies the ranked function's evaluator to it. The resulting block is
 * added after the step once its dependencies are resolved with autowired annotations. Equality and
 * hashing rely on the function's sameValueAs and hashValue rather than on its equals and hashCode.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.RankedFunction;
import com.zalviren.fuzztest.engine.Plan;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class TransformStep extends StepAction {
  /**
   * Its evaluator maps a step to the block to insert.
   */
  private RankedFunction function;
  public final boolean shared;

  static {
    LogSupport.getLogger(TransformStep.class);
  }

  public TransformStep(
      ClassLoaderProvider context,
      Tir state,
      int cost,
      int steps,
      int actions,
      InitialAction initial,
      int rank,
      String kind,
      RankedFunction function,
      String ref,
      int maxSteps,
      int maxActions,
      Map<Integer, Integer> specializationLog,
      boolean shared) {
    super(
        context,
        state,
        cost,
        steps,
        actions,
        initial,
        rank,
        maxSteps,
        maxActions,
        specializationLog,
        kind);
    this.function = function;
    // shared is only stored. It takes no part in equals, hashCode or createPlan in this
    // class.
    this.shared = shared;
  }

  @Override
  public final Plan createPlan(int targetAttempts) {
    Tir tir = this.tir.deepCopy();
    Step last = tir.getStepList().findByIdentity(this.step)
        .orElseThrow(() -> new AssertionError("Step reference " + this.step
            + " expected to exist in TIR"));

    // The evaluator is given the step from the copy, so the block it builds refers to the copy,
    // which is the TIR the builder edits.
    BlockResult statement = function.evaluator.apply(last);
    TestTirBuilder builder = TestTirBuilder.createAfter(context, tir, last);
    // ensure dependencies are fulfilled in new state of TIR
    builder.findDependencies(statement, (s, clazz) -> Collections.singletonList(Annotation2.autowired()));
    builder.addHelper(statement);
    // Only the copy is changed; the Plan wraps it.
    return new Plan(tir);
  }

  @Override
  protected final void appendDetails(StringBuilder buffer) {
    super.appendDetails(buffer);
    buffer.append(": append ");
    buffer.append(function);
  }

  @Override
  public boolean equals(Object o) {
    if (super.equals(o)
        && this.function.sameValueAs(((TransformStep) o).function)) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines the StepAction hash with function.hashValue(), alongside the sameValueAs comparison
    // in equals.
    return Objects.hash(super.hashCode(), this.function.hashValue());
  }
}
