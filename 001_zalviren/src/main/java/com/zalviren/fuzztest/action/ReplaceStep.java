package com.zalviren.fuzztest.action;

import com.zalviren.assertion.generator.sanitize.DeadStepRemover;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.fuzztest.engine.Plan;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.Tir;
import com.zalviren.tir.utils.ReferenceVisitors;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Replaces the selected step with the result of a ranked member, then prunes steps that are no
 * longer used.
 */
public class ReplaceStep extends StepAction {
  private static final Logger logger = LogSupport.getLogger(ReplaceStep.class);

  private RankedMember replacement;

  public ReplaceStep(
      ClassLoaderProvider context,
      Tir state,
      int cost,
      int steps,
      int actions,
      InitialAction initial,
      int rank,
      String kind,
      RankedMember replacement,
      int maxSteps,
      int maxActions,
      Map<Integer, Integer> specializationLog) {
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
    this.replacement = replacement;
  }

  @Override
  public final Plan createPlan(int targetAttempts) {
    Tir tir = this.tir.deepCopy();
    Step last = tir.getStepList().findByIdentity(this.step)
        .orElseThrow(() -> new AssertionError("Step reference " + this.step
            + " expected to exist in TIR"));

    if (tir.getActSteps().contains(last)) {
      // The current state is invalid.
      // Emit an empty plan as we cannot accept this base state
      return Plan.EMPTY;
    }

    // Validates before the builder changes the copy.
    tir.validate();

    TestTirBuilder builder = TestTirBuilder.createAfter(context, tir, last);

    // The replacement's block is inserted at the position of last.
    builder.addAfter(last, replacement.member);

    // ensure dependencies are fulfilled in new state of TIR for replacement step
    builder.findDependencies(this.replacement.member, (s, clazz)
        -> Collections.singletonList(Annotation2.autowired()));

    /*
     * Remove the step that we wish to replace: the steps that used it use the replacement's result.
     */
    ReferenceVisitors.acceptAll(tir, (user, operand) -> operand == last ? replacement.member.getResult() : null);
    builder.removeStep(last);
    // Validates the rebuilt copy before dead steps are pruned from it.
    tir.validate();

    // Prune the TIR of dead steps and return
    return new Plan(DeadStepRemover.create().transform(tir));
  }

  @Override
  protected final void appendDetails(StringBuilder buffer) {
    super.appendDetails(buffer);
    buffer.append(": replace by ");
    buffer.append(this.replacement);
  }

  @Override
  public boolean equals(Object o) {
    if (super.equals(o)
        && this.replacement.equals(((ReplaceStep) o).replacement)) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), this.replacement.hashCode());
  }
}
