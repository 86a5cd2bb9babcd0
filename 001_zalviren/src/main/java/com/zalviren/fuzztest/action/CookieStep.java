/*
 * Adds a cookie to a request-builder call chain. createPlan deep-copies the stored TIR and finds
 * the action's step in the copy by identity. After that step it records the cookie name and value,
 * builds a javax.servlet.http.Cookie from them and calls cookie(Cookie[]) on the step. The
 * request-builder class comes from the ScanStrategy held in classRef, and the edited copy is
 * returned as the Plan. appendDetails, equals and hashCode use the name and value on top of the
 * StepAction state, but not classRef.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.fuzztest.engine.Plan;
import com.zalviren.fuzztest.mockmvc2.MvcTestGenerator;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.loading.ClassLoaderProvider;
import com.zalviren.tir.expression.step.equality.EqualityChecker;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class CookieStep extends StepAction {
  private final String name;
  private final ImmediateExpression value;
  /**
   * Supplies the class whose cookie method is invoked: its qualified name is loaded through
   * context, and its type descriptor becomes the return type of the call.
   */
  private final ScanStrategy classRef;

  static {
    LogSupport.getLogger(CookieStep.class);
  }

  public CookieStep(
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
    // Public construction always uses ScanStrategy.INSTANCE, which decides the class that the
    // cookie method is looked up on.
    this(context, state, kind, name, value, cost, steps, actions, initial, rank, maxSteps,
        maxActions, specializationLog, ScanStrategy.INSTANCE);
  }

  private CookieStep(ClassLoaderProvider context, Tir state, String kind,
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
    // The step is looked up in the copy, so every edit below lands there. A step missing from the
    // copy throws AssertionError instead of producing Plan.EMPTY.
    Step last = tir.getStepList().findByIdentity(this.step)
        .orElseThrow(() -> new AssertionError("Step reference " + this.step
            + " expected to exist in TIR"));
    TestTirBuilder builder = TestTirBuilder.createAfter(context, tir, last);
    // find or generate the name of the cookie
    final Step name = builder.immediate(this.name);
    // ensure the cookie value is initialized in TIR
    builder.recordStep(value);
    // find or generate a string representation of the cookie value
    Optional<Step> stringValue = MvcTestGenerator.toStringValue(value, context);
    // When toStringValue yields no step, nothing extra is recorded and the constructor call below
    // gets value itself as its second argument through orElse.
    stringValue.ifPresent(builder::recordStep);
    // create a new cookie
    ActStep cookie = builder.construct(
        ArgumentFlags.fromTypeToken(
            MvcTestGenerator.cookieConstructor(context, "javax.servlet.http.Cookie")),
        name, stringValue.orElse(value));
    // create an array containing the cookie
    ArrayLiteral array = builder.newArrayLiteral(cookie.getType(), cookie);
    // find the cookie method of the target class and add the call after the last step
    ClassName target = classRef.getMockHttpServletRequestBuilder();
    // The descriptor is the Cookie-array parameter followed by the target's own type descriptor as
    // the return type, so it only matches a cookie(Cookie...) that returns the builder type. It is
    // called on last with the one-element array.
    builder.invokeInstance(TypeDescriptor2.of(context.loadClass(target.getQualifiedClassName())),
        "cookie", "([Ljavax/servlet/http/Cookie;)" + target.getTypeDescriptor(), last, array);
    return new Plan(tir);
  }

  @Override
  protected final void appendDetails(StringBuilder buffer) {
    super.appendDetails(buffer);
    buffer.append(": append '");
    // Produces text such as ": append '.cookie(new Cookie(n, v))'", with the value printed through
    // its toString.
    buffer.append(".cookie(new Cookie(");
    buffer.append(name);
    buffer.append(", ");
    buffer.append(value);
    buffer.append("))'");
  }

  @Override
  public boolean equals(Object o) {
    // The value is compared with EqualityChecker rather than equals, while hashCode uses
    // hashCodeDepth(0) of the same value.
    return super.equals(o)
        && this.name.equals(((CookieStep) o).name)
        && new EqualityChecker().match(this.value, ((CookieStep) o).value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), this.name.hashCode(), this.value.hashCodeDepth(0));
  }
}
