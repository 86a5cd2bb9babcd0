/*
 * Adds a request parameter to a request-builder chain. createPlan deep-copies the stored TIR,
 * finds the action's step and records the name and value after it. If the value is not already a
 * String, it is turned into one; then param(String, String[]) is called on the step with a
 * one-element array. The conversion picks a String.valueOf overload from the value's type. The
 * builder class comes from the ScanStrategy in classRef, which the public constructor sets to
 * ScanStrategy.INSTANCE; classRef plays no part in hashCode either.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.fuzztest.engine.Plan;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Map;
import java.util.Objects;

public class ParamStep extends StepAction {
  private final String name;
  private final ImmediateExpression value;
  private final ScanStrategy classRef;

  static {
    LogSupport.getLogger(ParamStep.class);
  }

  public ParamStep(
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
    // Delegates with ScanStrategy.INSTANCE; only the private constructor accepts another strategy.
    this(context, state, kind, name, value, cost, steps, actions, initial, rank, maxSteps,
        maxActions, specializationLog, ScanStrategy.INSTANCE);
  }

  private ParamStep(ClassLoaderProvider context, Tir state, String kind,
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
    // A missing step throws AssertionError instead of producing an empty plan.
    Step last = tir.getStepList().findByIdentity(this.step)
        .orElseThrow(() -> new AssertionError("Step reference " + this.step
            + " expected to exist in TIR"));
    TestTirBuilder builder = TestTirBuilder.createAfter(context, tir, last);
    // find the name
    final Step name = builder.immediate(this.name);
    // ensure the value exists in TIR
    builder.recordStep(value);
    // convert the value to a string
    ActStep converted;
    // String values need no call: converted stays null and the value itself goes into the array.
    // For other primitives the descriptor comes from the type, e.g. a long gives
    // "(J)Ljava/lang/String;". String declares no short or byte overload of valueOf, hence the int
    // one.
    if (value.getType().matchesClass(String.class::isAssignableFrom)) {
      converted = null;
    } else if (value.getType().matchesClass(Class::isPrimitive)) {
      // short and byte values use the int overload of valueOf
      converted = builder.invokeStatic(
          String.class, "valueOf",
          "(" + (value.getType().equals(TypeTerms.shortType) || value.getType().equals(TypeTerms.byteType)
              ? "I" : TypeTerms.getDescription(value.getType())) + ")Ljava/lang/String;",
          new Step[] {value});
    } else {
      // Every other reference type uses valueOf(Object), e.g. an Integer value is passed through
      // "(Ljava/lang/Object;)Ljava/lang/String;".
      converted = builder.invokeStatic(
          String.class, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;", new Step[] {value});
    }
    // create an array containing the value
    ArrayLiteral array = builder
        .newArrayLiteral(TypeTerms.stringType, converted == null ? value : converted);
    // The target class is loaded by qualified name through context. It must declare param(String,
    // String[]) returning the request builder itself.
    ClassName target = classRef.getMockHttpServletRequestBuilder();
    // find the param method of the target class and add the call after the last step
    builder.invokeInstance(TypeDescriptor2.of(context.loadClass(target.getQualifiedClassName())),
        "param", "(Ljava/lang/String;[Ljava/lang/String;)" + target.getTypeDescriptor(),
        last, name, array);
    // The Plan holds the edited copy; this.tir is only read.
    return new Plan(tir);
  }

  @Override
  protected final void appendDetails(StringBuilder buffer) {
    super.appendDetails(buffer);
    // Renders as ": set param 'name' to 'value'".
    buffer.append(": set param '");
    buffer.append(this.name);
    buffer.append("' to '");
    buffer.append(this.value);
    buffer.append("'");
  }

  @Override
  public boolean equals(Object o) {
    if (super.equals(o)
        && this.name.equals(((ParamStep) o).name)
        && new EqualityChecker().match(this.value, ((ParamStep) o).value)) {
      return true;
    }
    return false; // Note: the scan strategy is not included in equals.
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares: the StepAction state, the name and the value at
    // depth 0.
    return Objects.hash(super.hashCode(), this.name.hashCode(), this.value.hashCodeDepth(0));
  }
}
