/*
 * Assigns the result of a ranked member's block to a field of an existing step. createPlan works
 * on a deep copy of the stored TIR and finds the action's step there. It then resolves the
 * member's dependencies, adds the member as a helper after the step and emits a field put of the
 * member's result onto that step. The edited copy becomes the Plan.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.resolve.RankedMember;
import com.zalviren.fuzztest.engine.Plan;
import com.zalviren.tir.Annotation2;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class FieldStep extends StepAction {

  private RankedMember source;
  private Field field;

  static {
    LogSupport.getLogger(FieldStep.class);
  }

  public FieldStep(
          ClassLoaderProvider context,
          Tir state,
          int cost,
          int steps,
          int actions,
          InitialAction initial,
          int rank,
          String kind,
          RankedMember source,
          Field field,
          int maxSteps,
          int maxActions,
          Map<Integer, Integer> specializationLog) {
    super(
            context, state, cost, steps, actions, initial, rank, maxSteps, maxActions,
            specializationLog, kind);

    this.source = source;
    this.field = field;
  }

  @Override
  public final Plan createPlan(int targetAttempts) {
    Tir tir = this.tir.deepCopy();
    Step last = tir.getStepList().findByIdentity(this.step)
            .orElseThrow(() -> new AssertionError("Step reference " + this.step
                    + " expected to exist in TIR"));

    TestTirBuilder builder = TestTirBuilder.createAfter(context, tir, last);

    // Every dependency the resolver asks about gets the single autowired annotation, whatever the
    // step or class.
    builder.findDependencies(this.source.member, (s, clazz)
            -> Collections.singletonList(Annotation2.autowired()));

    builder.addHelper(this.source.member);

    // Comes after addHelper, so the member's block is already in the copy when its result is
    // written into field on last.
    builder.fieldPut(field, last, this.source.member.getResult());

    return new Plan(tir);
  }

  @Override
  protected final void appendDetails(StringBuilder buffer) {
    super.appendDetails(buffer);
    buffer.append(": append '");
    // Renders as "(step).field = member".
    buffer.append("(").append(this.step).append(").").append(this.field.getName()).append(" = ");
    buffer.append(this.source.member);
    buffer.append("'");
  }

  @Override
  public boolean equals(Object o) {
    // Both the source member and the Field must be equal, on top of the StepAction state.
    if (super.equals(o)
            && this.source.equals(((FieldStep) o).source)
            && this.field.equals(((FieldStep) o).field)) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), this.source.hashCode(), this.field.hashCode());
  }
}
