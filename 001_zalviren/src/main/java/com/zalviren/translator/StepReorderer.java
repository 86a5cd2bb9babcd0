package com.zalviren.translator;

import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.utils.ReferenceVisitors;
import com.zalviren.tir.utils.ListIndexOfHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rewrites a test's step list in place so that no immediate value is shared between several using
 * steps.
 */
public final class StepReorderer {
  /**
   * Each extra user of an immediate gets its own copy inserted just before it. The earliest user
   * keeps the original.
   */
  public final void reorderSteps(Tir tir) {
    final List<Step> steps = tir.getStepList().getSteps();
    // 1) Build a map that relates an object step to all
    // the other steps which use it.

    final Map<Step, Set<Step>> objectFirstUse = new LinkedHashMap<>();
    final Map<Step, Set<Step>> usage = new LinkedHashMap<>();
    ListIndexOfHandler.visitAll(tir.getStepList().getSteps(), objectFirstUse, usage);

    // 2) Give every immediate step that is used by more than one
    // step a separate copy for each user after the first.

    // 2.A) Map all the steps with their index.
    final TestTirBuilder stepFactory =
        TestTirBuilder.create(tir.getTypeFactory());

    // Keyed by identity, so steps that are equal but distinct keep their own index. The indexes
    // are positions from before any insertion.
    final Map<Step, Integer> stepToIndex = new IdentityHashMap<>();

    for (int index = 0; index < steps.size(); ++index) {
      stepToIndex.put(steps.get(index), index);
    }

    // 2.B) For each later user, create a clone at that user's index and
    // make the user reference the clone instead of the original step.

    class Move {
      public Move(ImmediateExpression expression, int index) {
        this.expression = expression;
        this.index = index;
      }

      public ImmediateExpression expression;
      public int index;
    }

    final List<Move> moves = new ArrayList<>();

    for (int index = steps.size() - 1; index >= 0; --index) {
      Step step = steps.get(index);

      if (!(step instanceof ImmediateExpression)) {
        continue;
      }

      final ImmediateExpression immediateExpression = (ImmediateExpression) step;

      final Set<Step> used = usage.get(step);
      if (used == null || used.size() <= 1) {
        // Used by at most one step: nothing to clone.
        continue;
      }

      // The earliest user is the one with the lowest original index. get() cannot fail, because
      // used holds at least two steps.
      final Step firstUsedBy = steps.get(used.stream()
          .map(x -> stepToIndex.get(x))
          .min(Integer::compare).get());

      for (Step usedBy : used) {
        if (usedBy == firstUsedBy) {
          continue;
        }

        // The clone has the same type and raw value as the original.
        final ImmediateExpression clone =
            stepFactory.immediate(step.getType(), immediateExpression.getRawValue());

        // Inserting at the user's own index places the clone directly before it.
        moves.add(new Move(clone, stepToIndex.get(usedBy)));
        ReferenceVisitors.accept(usedBy, (parent, child) -> child == immediateExpression ? clone : null);
      }
    }

    // Descending order matters: an insert at i shifts only positions i and above, so the lower
    // indexes still to be used stay valid. Clones for one user share an index and all land before
    // that user.
    moves.sort(Comparator.comparing(x -> x.index));
    Collections.reverse(moves);

    // 3) Insert the clones, starting from the highest index.

    for (Move move : moves) {
      steps.add(move.index, move.expression);
    }
  }
}
