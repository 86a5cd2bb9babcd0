/*
 * Adds a header to a request-builder chain. createPlan deep-copies the stored TIR, finds the
 * action's step and records the header name and value after it. It then wraps the value in a
 * one-element String array and calls header(String, Object[]) on the step. The builder class is
 * taken from classRef, which the public constructor fixes to ScanStrategy.INSTANCE. Unlike
 * ParamStep, the value goes into the array without being converted to a string first.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.fuzztest.engine.Plan;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Map;
import java.util.Objects;

public final class HeaderStep extends StepAction {

  private final String name;
  private final ImmediateExpression value;
  /**
   * Provides the class whose header method is called, loaded by qualified name through context.
   */
  private final ScanStrategy classRef;

  public HeaderStep(
      ClassLoaderProvider context,
      Tir state,
      String kind,
      String name,
      ImmediateExpression value,
      int cost,
      int steps,
      int actions,
      InitialAction initial,
      int rank,
      int maxSteps,
      int maxActions,
      Map<Integer, Integer> specializationLog) {
    // Public construction always uses ScanStrategy.INSTANCE. Its target is the class that header is
    // looked up on.
    this(context, state, kind, name, value, cost, steps, actions, initial, rank, maxSteps,
        maxActions, specializationLog, ScanStrategy.INSTANCE);
  }

  private HeaderStep(ClassLoaderProvider context, Tir state, String kind,
      String name, ImmediateExpression value, int cost, int steps, int actions,
      InitialAction initial, int rank, int maxSteps, int maxActions,
      Map<Integer, Integer> specializationLog, ScanStrategy scanStrategy) {
    super(context, state, cost, steps, actions, initial, rank, maxSteps, maxActions,
        specializationLog, kind);
    this.name = name;
    this.value = value.copy();
    this.classRef = scanStrategy;
  }

  @Override
  public final Plan createPlan(int targetAttempts) {
    Tir tir = this.tir.deepCopy();
    // The lookup uses the copy, so the builder below edits only the copy. A missing step throws
    // AssertionError.
    Step last = tir.getStepList().findByIdentity(this.step)
        .orElseThrow(() -> new AssertionError("Step reference " + this.step
            + " expected to exist in TIR"));
    TestTirBuilder builder = TestTirBuilder.createAfter(context, tir, last);
    // find the name
    final Step name = builder.immediate(this.name);
    // ensure the value exists in TIR
    builder.recordStep(value);
    // create an array containing the value
    ArrayLiteral array = builder.newArrayLiteral(TypeTerms.stringType, value);
    // The array is typed String[] while the descriptor below declares Object[]. Java arrays are
    // covariant, so a String[] is accepted where Object[] is expected.
    ClassName target = classRef.getMockHttpServletRequestBuilder();
    // find the header method of the target class and add the call after the last step
    builder.invokeInstance(TypeDescriptor2.of(context.loadClass(target.getQualifiedClassName())),
        "header", "(Ljava/lang/String;[Ljava/lang/Object;)" + target.getTypeDescriptor(),
        last, name, array);
    // Returns the edited copy; this.tir itself is only read.
    return new Plan(tir);
  }

  @Override
  protected final void appendDetails(StringBuilder buffer) {
    super.appendDetails(buffer);
    buffer.append(": append '");
    // Renders as ": append 'name <- value'".
    buffer.append(this.name);
    buffer.append(" <- ");
    buffer.append(this.value);
    buffer.append("'");
  }

  @Override
  public final boolean equals(Object o) {
    if (super.equals(o)
        && this.name.equals(((HeaderStep) o).name)
        && new EqualityChecker().match(this.value, ((HeaderStep) o).value)) {
      return true;
    }
    return false; // Note: the scan strategy is not included in equals.
  }

  @Override
  public final int hashCode() {
    // Combines the StepAction hash with the name and the value's hashCodeDepth(0), the same fields
    // that equals compares.
    return Objects.hash(super.hashCode(), this.name.hashCode(), this.value.hashCodeDepth(0));
  }
}
