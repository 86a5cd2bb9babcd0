/*
 * Declares one visit overload per concrete TIR step or expression type, each returning the
 * caller's chosen result type TRet. Because every overload is abstract, each implementation must
 * handle all node kinds, and adding a node type here requires a new overload in every
 * implementation. The overload is picked from the argument's static type at compile time.
 */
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

public interface TirVisitor<TRet> {
  /**
   * The five array overloads cover creation, literals, length, element load and element store.
   */
  TRet visit(NewArray arrayStmt);

  TRet visit(ArrayLength term);

  TRet visit(ArrayLiteral arrayLiteral);

  TRet visit(ArrayLoad arrayLoad);

  TRet visit(ArrayStore arrayTerm);

  /**
   * The assertion overloads include AssertDoesNotThrow, whose target validate requires to be one
   * of the Tir's act steps.
   */
  TRet visit(AssertArrayEquals assertion);

  TRet visit(AssertEquals assertEquality);

  TRet visit(AssertThrows assertion);

  TRet visit(AssertInstanceOf assertInstanceOf);

  TRet visit(AssertInvoke assertion);

  TRet visit(AssertSame assertion);

  TRet visit(AssertDoesNotThrow assertion);

  TRet visit(CastExpression2 castTerm);

  /**
   * Instance field reads and writes are split from the static field overloads further down.
   */
  TRet visit(FieldAccessStep step);

  TRet visit(FieldPutTerm fieldAssignmentTerm);

  TRet visit(GetBeanExpression getBeanExpression);

  TRet visit(ImmediateExpression immediate);

  /**
   * Constructor calls and both instance and static method calls are visited here, separately from
   * the reflective constructor call below.
   */
  TRet visit(ConstructorExpression instantiation);

  TRet visit(InstanceMethodExpression invocation);

  TRet visit(StaticMethodExpression methodInvocationStaticTerm);

  /**
   * Mocking nodes: class mocks, instance mocks and spies, stubbed instance and static methods,
   * and, at the end, mock verification.
   */
  TRet visit(MockClassTerm mockClassTerm);

  TRet visit(MockInstanceTerm mockInstanceTerm);

  TRet visit(MockInstanceMethodTerm mockBehaviour);

  TRet visit(MockStaticMethodTerm mockStaticBehaviour);

  /**
   * Reflection-based construction, field access and mocking have overloads of their own, distinct
   * from the direct forms above.
   */
  TRet visit(ReflectiveConstructorCall reflectiveConstructorCall);

  TRet visit(ReflectiveFieldGet reflectiveFieldGet);

  TRet visit(ReflectiveFieldPut reflectiveFieldPut);

  TRet visit(ReflectiveMock reflectiveMock);

  TRet visit(ThisTerm instance);

  TRet visit(SpyInstanceTerm spyInstanceTerm);

  TRet visit(StaticFieldGetTerm staticFieldGetTerm);

  TRet visit(StaticFieldPutTerm staticFieldPutTerm);

  /**
   * Mock verification is kept separate from the assertion overloads above.
   */
  TRet visit(VerifyMockTerm verifyMockTerm);
}
