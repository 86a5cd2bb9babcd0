package com.zalviren.fuzztest.action;

import com.zalviren.fuzztest.engine.Action;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.step.Step;

import java.util.Map;
import java.util.function.Consumer;

/**
 * An ActionGenerator performs a search for actions that can be applied to a {@link Step}.
 */
public interface ActionGenerator {
  /**
   * Add actions that can be applied to the given step in the given tir.
   * @param tir the current state of the test
   * @param term the step that will be expanded by the action
   * @param budgets a map from budget ids to numbers that indicate how often a budget was used
   * @param actionsOutput a consumer that will receive all actions that have been found for the given step
   */
  void generate(
      Tir tir,
      Step term,
      int parentIndex,
      int sequence,
      int testIndex,
      InitialAction parentActionIndex,
      int parentCost,
      int rank,
      int numMutations,
      Map<Integer, Integer> budgets,
      Consumer<Action> actionsOutput);
}
