package com.zalviren.fuzztest.action;

import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.RankedFunction;
import com.zalviren.fuzztest.engine.Plan;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.BlockResult;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * An action that applies a ranked function to a step of the TIR and appends the result,
 * autowiring its dependencies.
 */
public class AppendAction extends StepAction {

  static {
    LogSupport.getLogger(AppendAction.class);
  }

  private RankedFunction value;

  public AppendAction(
      ClassLoaderProvider clp,
      Tir tir,
      int parentIndex,
      int sequence,
      int testIndex,
      InitialAction parentActionIndex,
      int parentCost,
      String step,
      RankedFunction value,
      String errorReason,
      int rank,
      int numMutations,
      Map<Integer, Integer> budgets) {

    super(
        clp,
        tir,
        parentIndex,
        sequence,
        testIndex,
        parentActionIndex,
        parentCost,
        rank,
        numMutations,
        budgets,
        step);

    this.value = value;
  }

  /**
   * Create the new TIR based on the original.
   *
   * @return the plan holding the new TIR
   */
  @Override
  public final Plan createPlan(int numMutations) {
    // Works on a deep copy so the TIR held by this action is left unmodified.
    final Tir newTir = tir.deepCopy();

    // The copy holds new step objects, so the step is found by its identity; a missing one means the TIR
    // and this action disagree and is reported as an AssertionError.
    Step toAppendAfter = newTir.getStepList().findByIdentity(step).orElseThrow(() ->
        new AssertionError("Step reference " + step + " expected to exist in TIR")
    );

    BlockResult definition = value.evaluator.apply(toAppendAfter);
    TestTirBuilder builder = TestTirBuilder.createAfter(context, newTir, toAppendAfter);

    // Every dependency the new definition needs gets an autowired annotation, whatever its type or
    // name.
    builder.findDependencies(definition, (classTypeTerm, name) -> {
      return Collections.singletonList(Annotation2.autowired());
    });

    builder.addHelper(definition);

    // Records one more use of the budget keyed by the step index; an absent entry counts as 0, so
    // the first use stores 1.
    int index = toAppendAfter.getPosition().getIndex();
    budgets.put(index, budgets.getOrDefault(index, 0) + 1);

    return new Plan(newTir);
  }

  @Override
  protected final void appendDetails(StringBuilder builder) {
    super.appendDetails(builder);
    builder.append(": append ");
    builder.append(value);
  }

  @Override
  public boolean equals(Object obj) {
    // Compares the ranked functions with sameValueAs; hashCode uses hashValue to stay consistent
    // with this.
    return super.equals(obj)
        && value.sameValueAs(((AppendAction) obj).value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), value.hashValue());
  }
}
