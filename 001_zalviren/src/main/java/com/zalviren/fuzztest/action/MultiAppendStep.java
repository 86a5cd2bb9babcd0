package com.zalviren.fuzztest.action;

import com.zalviren.fuzztest.engine.Plan;
import com.zalviren.fuzztest.generators.RankedProvider;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.utils.TirRewriter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

/**
 * Appends several pre-built statements to the test at the step selected by its identity. Each statement is
 * attached to that step and has its dependencies resolved.
 */
public class MultiAppendStep extends StepAction {
  private final List<RankedProvider> statements;

  static {
    LoggerFactory.getLogger(MultiAppendStep.class);
  }

  /**
   * Each provider's graph is rewritten once here. Every call to createPlan then reuses the
   * rewritten graphs, keeping the original rank and provider.
   */
  public MultiAppendStep(
      ClassLoaderProvider context,
      Tir state,
      int cost,
      int steps,
      int actions,
      InitialAction initial,
      int rank,
      String kind,
      List<RankedProvider> statements,
      int maxSteps,
      int maxActions,
      Map<Integer, Integer> specializationLog) {
    super(
        context, state, cost, steps, actions, initial, rank, maxSteps, maxActions,
        specializationLog, kind);
    // re-write the body to a new set of steps
    this.statements = statements.stream()
        .map(
            p ->
                new RankedProvider(
                    TirRewriter.rewriteGraph(p.value, context, new TirRewriter.Rewriter(), true),
                    p.rank, p.provider))
        .collect(Collectors.toList());
  }

  @Override
  public final Plan createPlan(int targetAttempts) {
    // Works on a deep copy so the stored state is left as it is and the action can build plans
    // repeatedly.
    Tir tir = this.tir.deepCopy();
    // The step is looked up in the copy, so the builder edits the copy. A missing step is treated
    // as an internal error, not as an empty plan.
    Step step = tir.getStepList().findByIdentity(this.step)
        .orElseThrow(() -> new AssertionError("Step reference " + this.step
            + " expected to exist in TIR"));
    TestTirBuilder builder = TestTirBuilder.createAfter(context, tir, step);
    // Statements are attached and appended in list order. An empty list appends nothing.
    for (RankedProvider statement : statements) {
      // The result must be an ActStep; any other kind fails with ClassCastException.
      final BlockResult value = statement.value;
      ((ActStep) value.getResult()).setReceiver(step);
      // ensure dependencies are fulfilled in new state of TIR
      builder.findDependencies(value, (s, clazz) -> Collections.singletonList(Annotation2.autowired()));
      builder.addHelper(value);
    }
    return new Plan(tir);
  }

  @Override
  protected final void appendDetails(StringBuilder buffer) {
    super.appendDetails(buffer);
    buffer.append(": append ");
    buffer.append(statements);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof MultiAppendStep)) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    MultiAppendStep that = (MultiAppendStep) o;
    return Objects.equals(statements, that.statements);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), statements);
  }
}
