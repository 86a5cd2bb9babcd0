/*
 * Keeps one ConstraintSet per method argument, addressed by position. generateInputs resolves each
 * set into candidate value nodes and streams every combination of one candidate per argument,
 * limited by the budget.
 */
package com.zalviren.analysis.constraints.reflect;

import com.zalviren.tree.visitor.Node2;
import com.zalviren.cover.commons.system.Budget;
import com.zalviren.cover.commons.system.BudgetExhaustedException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class ArgumentConstraints {

  private final ConstraintSet[] argumentConstraints;

  public final ConstraintSet constraintForArgument(int index) {
    // Valid indexes run from 0 to parameterCount - 1; others throw ArrayIndexOutOfBoundsException.
    return argumentConstraints[index];
  }

  public ArgumentConstraints(int parameterCount) {
    argumentConstraints = new ConstraintSet[parameterCount];
    // Every slot starts with an empty set, so constraintForArgument never returns null.
    for (int i = 0; i < parameterCount; i++) {
      argumentConstraints[i] = new ConstraintSet();
    }
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder("Constraints:");
    for (int i = 0; i < argumentConstraints.length; i++) {
      builder.append("\n- argument " + i + "\n");
      builder.append(argumentConstraints[i]);
    }
    return builder.toString();
  }

  public final Stream<List<Node2>> generateInputs(Budget budget, ClassLoader classLoader) {
    List<List<Node2>> argumentValues = new ArrayList<>();
    try {
      // Arguments resolve in order. When the budget runs out partway, only the lists resolved so
      // far go into the product, so combinations can be shorter than the parameter count.
      for (ConstraintSet constraint : argumentConstraints) {
        argumentValues.add(ConstraintSet.resolveValues(constraint, budget, classLoader));
      }
    } catch (BudgetExhaustedException e) {
      // keep the argument values resolved before the budget ran out
    }
    // For example, 3 candidates for argument 0 and 2 for argument 1 give up to 6 combinations
    // before the budget limit.
    return ConstraintSet.streamCombinations(argumentValues, budget);
  }

}
