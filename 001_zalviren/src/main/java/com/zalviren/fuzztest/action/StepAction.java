package com.zalviren.fuzztest.action;

import com.zalviren.fuzztest.engine.Action;
import com.zalviren.tir.Tir;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.Map;
import java.util.Objects;

/**
 * An action bound to a single step of the TIR, identified by that step's identity (its reference).
 */
public abstract class StepAction extends Action {

  /**
   * Identifies the target step by its identity, so subclasses can locate the matching step again
   * inside a deep copy of the TIR (the copy keeps each step's reference).
   */
  protected final String step;

  protected StepAction(
      ClassLoaderProvider clp,
      Tir tir,
      int testIndex,
      int parentIndex,
      int sequence,
      InitialAction parentActionIndex,
      int parentCost,
      int rank,
      int numMutations,
      Map<Integer, Integer> budgets,
      String step) {
    super(
        clp,
        tir,
        testIndex,
        parentIndex,
        sequence,
        parentActionIndex,
        parentCost,
        rank,
        numMutations,
        budgets);

    this.step = step;
  }

  public final String getStep() {
    return step;
  }

  @Override
  protected void appendDetails(StringBuilder builder) {
    builder.append(" at step ").append(step);
  }

  @Override
  public boolean equals(Object o) {
    // The cast is reached only when super.equals holds, so it relies on that check rejecting
    // objects that are not StepActions.
    return super.equals(o) && step.equals(((StepAction) o).step);
  }

  @Override
  public int hashCode() {
    // Mixes in the superclass hash so that actions equal under equals also hash equally.
    return Objects.hash(super.hashCode(), step.hashCode());
  }
}
