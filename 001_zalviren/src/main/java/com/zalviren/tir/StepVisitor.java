package com.zalviren.tir;

import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.CastExpression2;
import com.zalviren.tir.expression.GetBeanExpression;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.StaticMethodExpression;
import com.zalviren.tir.expression.ThisTerm;
import com.zalviren.tir.d.array.ArrayLength;
import com.zalviren.tir.d.array.ArrayLiteral;
import com.zalviren.tir.d.array.ArrayLoad;
import com.zalviren.tir.d.array.ArrayStore;
import com.zalviren.tir.d.array.NewArray;
import com.zalviren.tir.d.assertion.AssertArrayEquals;
import com.zalviren.tir.d.assertion.AssertDoesNotThrow;
import com.zalviren.tir.d.assertion.AssertEquals;
import com.zalviren.tir.d.assertion.AssertInstanceOf;
import com.zalviren.tir.d.assertion.AssertInvoke;
import com.zalviren.tir.d.assertion.AssertSame;
import com.zalviren.tir.d.assertion.AssertThrows;
import com.zalviren.tir.expression.field.FieldAccessStep;
import com.zalviren.tir.expression.field.FieldPutTerm;
import com.zalviren.tir.expression.field.StaticFieldGetTerm;
import com.zalviren.tir.expression.field.StaticFieldPutTerm;
import com.zalviren.tir.expression.mock.MockClassTerm;
import com.zalviren.tir.expression.mock.MockInstanceMethodTerm;
import com.zalviren.tir.expression.mock.MockInstanceTerm;
import com.zalviren.tir.expression.mock.MockStaticMethodTerm;
import com.zalviren.tir.expression.mock.SpyInstanceTerm;
import com.zalviren.tir.expression.mock.VerifyMockTerm;
import com.zalviren.tir.expression.reflection.ReflectiveConstructorCall;
import com.zalviren.tir.expression.reflection.ReflectiveFieldGet;
import com.zalviren.tir.expression.reflection.ReflectiveFieldPut;
import com.zalviren.tir.expression.reflection.ReflectiveMock;
import com.zalviren.tir.expression.step.Step;

/**
 * A TIR visitor whose visits all fall back to {@link #visit(Step)}: subclasses override the visits
 * of the kinds they handle and the fallback for all others.
 */
public abstract class StepVisitor implements TirVisitor<Object> {
  /** Visit of the kinds not handled otherwise; returns null. */
  protected Object visit(Step step) {
    return null;
  }

  @Override
  public Object visit(NewArray arrayStmt) {
    return visit((Step) arrayStmt);
  }

  @Override
  public Object visit(ArrayLength term) {
    return visit((Step) term);
  }

  @Override
  public Object visit(ArrayLiteral arrayLiteral) {
    return visit((Step) arrayLiteral);
  }

  @Override
  public Object visit(ArrayLoad arrayLoad) {
    return visit((Step) arrayLoad);
  }

  @Override
  public Object visit(ArrayStore arrayTerm) {
    return visit((Step) arrayTerm);
  }

  @Override
  public Object visit(AssertArrayEquals assertion) {
    return visit((Step) assertion);
  }

  @Override
  public Object visit(AssertEquals assertEquality) {
    return visit((Step) assertEquality);
  }

  @Override
  public Object visit(AssertThrows assertion) {
    return visit((Step) assertion);
  }

  @Override
  public Object visit(AssertInstanceOf assertInstanceOf) {
    return visit((Step) assertInstanceOf);
  }

  @Override
  public Object visit(AssertInvoke assertion) {
    return visit((Step) assertion);
  }

  @Override
  public Object visit(AssertSame assertion) {
    return visit((Step) assertion);
  }

  @Override
  public Object visit(AssertDoesNotThrow assertion) {
    return visit((Step) assertion);
  }

  @Override
  public Object visit(CastExpression2 castTerm) {
    return visit((Step) castTerm);
  }

  @Override
  public Object visit(FieldAccessStep step) {
    return visit((Step) step);
  }

  @Override
  public Object visit(FieldPutTerm fieldAssignmentTerm) {
    return visit((Step) fieldAssignmentTerm);
  }

  @Override
  public Object visit(GetBeanExpression getBeanExpression) {
    return visit((Step) getBeanExpression);
  }

  @Override
  public Object visit(ImmediateExpression immediate) {
    return visit((Step) immediate);
  }

  @Override
  public Object visit(ConstructorExpression instantiation) {
    return visit((Step) instantiation);
  }

  @Override
  public Object visit(InstanceMethodExpression invocation) {
    return visit((Step) invocation);
  }

  @Override
  public Object visit(StaticMethodExpression methodInvocationStaticTerm) {
    return visit((Step) methodInvocationStaticTerm);
  }

  @Override
  public Object visit(MockClassTerm mockClassTerm) {
    return visit((Step) mockClassTerm);
  }

  @Override
  public Object visit(MockInstanceTerm mockInstanceTerm) {
    return visit((Step) mockInstanceTerm);
  }

  @Override
  public Object visit(MockInstanceMethodTerm mockBehaviour) {
    return visit((Step) mockBehaviour);
  }

  @Override
  public Object visit(MockStaticMethodTerm mockStaticBehaviour) {
    return visit((Step) mockStaticBehaviour);
  }

  @Override
  public Object visit(ReflectiveConstructorCall reflectiveConstructorCall) {
    return visit((Step) reflectiveConstructorCall);
  }

  @Override
  public Object visit(ReflectiveFieldGet reflectiveFieldGet) {
    return visit((Step) reflectiveFieldGet);
  }

  @Override
  public Object visit(ReflectiveFieldPut reflectiveFieldPut) {
    return visit((Step) reflectiveFieldPut);
  }

  @Override
  public Object visit(ReflectiveMock reflectiveMock) {
    return visit((Step) reflectiveMock);
  }

  @Override
  public Object visit(ThisTerm instance) {
    return visit((Step) instance);
  }

  @Override
  public Object visit(SpyInstanceTerm spyInstanceTerm) {
    return visit((Step) spyInstanceTerm);
  }

  @Override
  public Object visit(StaticFieldGetTerm staticFieldGetTerm) {
    return visit((Step) staticFieldGetTerm);
  }

  @Override
  public Object visit(StaticFieldPutTerm staticFieldPutTerm) {
    return visit((Step) staticFieldPutTerm);
  }

  @Override
  public Object visit(VerifyMockTerm verifyMockTerm) {
    return visit((Step) verifyMockTerm);
  }
}
