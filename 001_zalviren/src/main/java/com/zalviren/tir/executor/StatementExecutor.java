/*
 * Executes a program of test steps against live objects through a visitor that hands each step
 * kind to a private handler. Each handler reads the results of earlier steps from the value map in
 * the shared ExecutionState, does its work through state.backend or InvocationHelper, and stores
 * its own result in the same map. Steps listed in state.actStatements are the calls under test.
 * Their results and exceptions are captured in state.returnValue and state.mutThrowable instead of
 * stopping the run. Setup failures and failed assertions set state.succeeded to false, and the
 * call handlers rethrow ForbiddenByPolicyException to the caller.
 */
package com.zalviren.tir.executor;

import com.zalviren.cover.commons.framework.ScanStrategy;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.sandbox.execution.ForbiddenByPolicyException;
import com.zalviren.fuzztest.shared.proxy.mockito.IMockedStatic;
import com.zalviren.tir.TirVisitor;
import com.zalviren.tir.mocking.InvocationHelper;
import com.zalviren.tir.mocking2.ArgumentMatcher;
import com.zalviren.tir.mocking2.CallRealMethodAction;
import com.zalviren.tir.mocking2.EqualsMatcher;
import com.zalviren.tir.mocking2.KeyAnswerAction;
import com.zalviren.tir.mocking2.StubAction;
import com.zalviren.tir.mocking2.TypeMatcher;
import com.zalviren.tir.expression.CastExpression2;
import com.zalviren.tir.expression.ConstructorExpression;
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
import com.zalviren.tir.steps.base.stubbing.AnswerAction;
import com.zalviren.tir.steps.base.stubbing.DoNothingAction;
import com.zalviren.tir.steps.base.stubbing.MockAction;
import com.zalviren.tir.steps.base.stubbing.ReturnValueAction;
import com.zalviren.tir.steps.base.stubbing.ThrowAction;
import com.zalviren.tir.steps.base.stubbing.TypedArgument;
import com.zalviren.tir.steps.base.stubbing.UnsupportedAction;
import com.zalviren.tir.steps.base.stubbing.ValueArgument;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.term.ClassTypeTerm;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Executes TIR steps.
 */
class StatementExecutor implements TirVisitor {

  private static final Logger LOG = LogSupport.getLogger(StatementExecutor.class);

  /**
   * Each visited step stores its computed value in state.valuesByStep, keyed by the step itself, and
   * later steps read their operands from there. A step must therefore be visited after every step
   * it refers to. Every visit returns null; results travel only through state.
   */
  private ExecutionState state;

  /**
   * The executor holds no state of its own, so everything a run produces lives in the given
   * ExecutionState and is shared with the code that created it.
   */
  StatementExecutor(ExecutionState state) {
    this.state = state;
  }

  /**
   * Looks up the stored result of each argument step in order, so the list matches the parameters
   * position by position. A step with no stored entry contributes null; for example arguments [a,
   * b] with only a computed give [value(a), null].
   */
  private static <T> List<T> toValueList(List<Step> arguments, Map<Step, T> computed) {
    ArrayList<T> fetched = new ArrayList<>();
    for (Step step : arguments) {
      fetched.add(computed.get(step));
    }
    return fetched;
  }

  /**
   * Narrows any Number, such as a Long size or index, to int through intValue, so 3L gives 3. The
   * check is a Java assert and runs only with assertions enabled; otherwise a non-Number fails
   * with ClassCastException and null fails with NullPointerException.
   */
  private static int toInt(Object value) {
    assert value instanceof Number : "Can't cast to Number";
    return ((Number) value).intValue();
  }

  /**
   * Creates an array whose length is the stored result of the size step and whose element type is
   * the first type argument of the step's array type. For example, a size step holding 4 gives a
   * four-element array. An InvocationTargetException fails the run and stores no value for this
   * step.
   */
  private Void executeNewArray(NewArray term) {
    try {
      state.valuesByStep.put(term, InvocationHelper.newArray(toInt(state.valuesByStep.get(term.getSize())),
              term.getType().getTypeArguments()[0]));
      return null;
    } catch (InvocationTargetException ex) {
      term.describe();
      state.succeeded = false;
      return null;
    }
  }

  /**
   * Writes the stored value into the stored array at the stored index. A store yields no value, so
   * nothing is put in the map for this step. An InvocationTargetException fails the run.
   */
  private Void executeArrayStore(ArrayStore term) {
    try {
      InvocationHelper.setArrayElement(
          state.valuesByStep.get(term.getArray()),
          toInt(state.valuesByStep.get(term.getIndex())),
          state.valuesByStep.get(term.getValue()));
    } catch (InvocationTargetException ex) {
      term.describe();
      state.succeeded = false;
    }
    return null;
  }

  /**
   * Hands the stored expected and actual arrays to the backend, along with the assertion's
   * inversion flag. On success the method returns at once, so only an AssertArrayEqualsFailure
   * reaches the failure handling below.
   */
  private Void executeAssertArrayEquals(AssertArrayEquals assertion) {
    try {
      Object expected = state.valuesByStep.get(assertion.getExpected());
      Object actual = state.valuesByStep.get(assertion.getActual());
      assertion.getMessage();
      state.backend.assertArrayEquals(
              expected,
              actual,
              assertion.isInverted()
      );
      return null;
    } catch (InvocationHelper.AssertArrayEqualsFailure assertEqualsFailure) {
      assertion.describe();
    }
    // A non-null assertionTargets list means failed assertions are collected and the run goes on.
    // A null list means the first failure marks the whole run as failed.
    if (state.assertionTargets == null) {
      state.succeeded = false;
    } else {
      state.assertionTargets.add(assertion);
    }
    return null;
  }

  /**
   * Follows the same flow as the array assertion but for ordinary values. Only an
   * AssertEqualsFailure from the backend comparison falls through to the record-or-fail step.
   */
  private Void executeAssertEquals(AssertEquals assertion) {
    try {
      Object expected = state.valuesByStep.get(assertion.getExpected());
      Object actual = state.valuesByStep.get(assertion.getActual());
      assertion.getMessage();
      state.backend.assertEquals(
          expected,
          actual,
          assertion.isInverted()
      );
      return null;
    } catch (InvocationHelper.AssertEqualsFailure assertEqualsFailure) {
      assertion.describe();
    }
    // Same rule as for array equality: record the failed assertion when collecting, otherwise fail
    // the run.
    if (state.assertionTargets == null) {
      state.succeeded = false;
    } else {
      state.assertionTargets.add(assertion);
    }
    return null;
  }

  /**
   * Checks the stored target's runtime type against the assertion's type term, with the negation
   * flag passed to the backend. An AssertTypeFailure is the only outcome that reaches the
   * record-or-fail step.
   */
  private Void executeAssertInstanceOf(AssertInstanceOf assertion) {
    try {
      Object target = state.valuesByStep.get(assertion.getTarget());
      assertion.getMessage();
      state.backend.assertTypeMatch(
          target,
          assertion.getType(),
          assertion.isNegated()
      );
      return null;
    } catch (InvocationHelper.AssertTypeFailure typeFailure) {
      assertion.describe();
    }
    if (state.assertionTargets == null) {
      state.succeeded = false;
    } else {
      state.assertionTargets.add(assertion);
    }
    return null;
  }

  /**
   * Invokes the assertion's method on the stored receiver with the stored arguments and keeps the
   * return value under this step, so later steps can use it. Unlike the comparison assertions, its
   * failures are never collected in assertionTargets: any exception fails the run outright.
   */
  private Void executeAssertInvoke(AssertInvoke assertion) {
    try {
      state.valuesByStep.put(
          assertion,
          state.backend.invokeWith(
              assertion.getMethod(),
              state.valuesByStep.get(assertion.getReceiver()),
              toValueList(assertion.getArguments(), state.valuesByStep),
              false
          )
      );
    } catch (InvocationTargetException ex) {
      assertion.describe();
      ex.getCause();
      state.succeeded = false;
    } catch (ForbiddenByPolicyException ex) {
      state.succeeded = false;
      throw ex;
    } catch (Exception ex) {
      assertion.describe();
      state.succeeded = false;
    }
    return null;
  }

  /**
   * Handles identity the same way the equality assertions handle values. The backend checks the
   * two stored results with the inversion flag, and an AssertSameFailure leads to recording or
   * failing below.
   */
  private Void executeAssertSame(AssertSame assertion) {
    try {
      Object expected = state.valuesByStep.get(assertion.getExpected());
      Object actual = state.valuesByStep.get(assertion.getActual());
      assertion.getMessage();
      state.backend.assertSame(
          expected,
          actual,
          assertion.isInverted()
      );
      return null;
    } catch (InvocationHelper.AssertSameFailure sameFailure) {
      assertion.describe();
    }
    if (state.assertionTargets == null) {
      state.succeeded = false;
    } else {
      state.assertionTargets.add(assertion);
    }
    return null;
  }

  /**
   * If the call under test has already thrown, so that state.mutThrowable is set, the try block is
   * skipped and control goes straight to the failure handling. A prior exception therefore counts
   * as a failed assertion.
   */
  private Void executeAssertDoesNotThrow(AssertDoesNotThrow assertion) {
    // As long as no exception is being thrown we continue executing
    // We only compute assertDoesNotThrow if no exception so far
    if (state.mutThrowable == null) {
      try {
        state.valuesByStep.get(assertion.getTarget());
        // Everything is going good
        // so continue executing
        return null;
      } catch (Exception exception) {
        assertion.describe();
      }
    }
    // If failed invariants are being collected, this assertion is added to them,
    // otherwise we stop execution
    if (state.assertionTargets == null) {
      state.succeeded = false;
    } else {
      state.assertionTargets.add(assertion);
    }
    return null;
  }

  /**
   * Reads the named field of the owner type from the stored target through the backend and stores
   * the value under this step. A NullPointerException goes through recordException, so it can
   * become arrangeThrowable. Any other exception only marks the run failed.
   */
  private Void executeFieldAccess(FieldAccessStep step) {
    try {
      Object base = state.valuesByStep.get(step.getTarget());
      Object result = state.backend.readField(base, step.getOwnerType(), step.getFieldName());
      state.valuesByStep.put(step, result);
    } catch (NullPointerException nullPointer) {
      step.describe();
      recordException(nullPointer);
    } catch (Exception exception) {
      step.describe();
      state.succeeded = false;
    }
    return null;
  }

  /**
   * With ignoreFailures set, the run still stops, but the exception is not kept as state.arrangeThrowable.
   */
  private void recordException(Throwable e) {
    // Each recorded exception overwrites the previous one, so arrangeThrowable holds the most
    // recent setup exception recorded while failures are not ignored.
    if (!state.ignoreFailures) {
      state.arrangeThrowable = e;
    }
    state.succeeded = false;
  }

  /**
   * Looks up the field with getDeclaredField, which searches only the owner class itself and not
   * its superclasses, then writes the stored value into the stored target. A NullPointerException
   * goes through recordException, while a field missing from that class only fails the run.
   */
  private Void executeFieldWrite(FieldPutTerm putTerm) {
    try {
      InvocationHelper.writeField(
          state.valuesByStep.get(putTerm.getTarget()),
          TypeTerms.findClass(putTerm.getOwnerType()).getDeclaredField(putTerm.getFieldName()),
          state.valuesByStep.get(putTerm.getValue())
      );
    } catch (NullPointerException nullPointer) {
      putTerm.describe();
      recordException(nullPointer);
    } catch (NoSuchFieldException e) {
      putTerm.describe();
      state.succeeded = false;
    }
    return null;
  }

  /**
   * A step in state.actStatements is the call being tested, so its outcome is kept rather than treated
   * as a setup error: the value goes to both state.valuesByStep and state.returnValue, and a thrown exception
   * goes to state.mutThrowable while execution continues so later assertions can inspect it. Any other
   * constructor is setup, and its exception stops the run through recordException.
   */
  private Void executeConstructor(ConstructorExpression term) {
    // Catch up errors
    if (state.actStatements.contains(term)) {
      try {
        Object result = state.backend.invokeWith(
            term.getMethod(),
            null,
            toValueList(term.getArguments(), state.valuesByStep),
            true
        );
        state.valuesByStep.put(term, result);
        state.returnValue = result;
      } catch (InvocationTargetException invocationTarget) {
        // The wrapper is unwrapped so that mutThrowable holds the exception the constructor itself
        // threw. AssertThrows later compares that exception by exact class.
        state.mutThrowable = invocationTarget.getCause();
      } catch (ForbiddenByPolicyException ex) {
        // A policy refusal escapes even on the act path, and state.succeeded is not changed here.
        throw ex;
      } catch (Exception ex) {
        state.mutThrowable = ex;
      }
    } else {
      // Only InvocationTargetException is caught here, so any unchecked exception from
      // invokeMethod leaves this visit and reaches the caller.
      try {
        Object result = state.backend.invokeMethod(
            term.getMethod(),
            toValueList(term.getArguments(), state.valuesByStep)
        );
        state.valuesByStep.put(term, result);
      } catch (InvocationTargetException invocationTarget) {
        recordException(invocationTarget.getCause());
      }
    }
    return null;
  }

  /**
   * Runs an instance method call. On the act path the outcome is captured as for a constructor
   * under test. On the setup path, add on List or Set and put on Map take dedicated
   * InvocationHelper routes, void methods run without storing a result, and other methods store
   * their return value. Setup failures go through recordException.
   */
  private Void executeVirtualCall(InstanceMethodExpression call) {
    // Catch up errors
    if (state.actStatements.contains(call)) {
      try {
        // Semantics of receiver null?
        Object result = state.backend.invokeWith(
            call.getMethod(),
            state.valuesByStep.get(call.getReceiver()),
            toValueList(call.getArguments(), state.valuesByStep),
            true
        );
        state.valuesByStep.put(call, result);
        state.returnValue = result;
      } catch (InvocationTargetException invocationTarget) {
        // When the cause's class name equals the servlet wrapper exception named by the scan
        // strategy, one level is peeled off. For example, a wrapper around IllegalStateException
        // leaves the IllegalStateException in mutThrowable. Only a single level is unwrapped.
        state.mutThrowable = invocationTarget.getCause();
        if (state.mutThrowable.getClass().getName()
            .equals(ScanStrategy.INSTANCE.getNestedServletException().getQualifiedClassName())) {
          state.mutThrowable = state.mutThrowable.getCause();
        }
        try {
          call.describe();
        } catch (Exception ex) {
          call.describe();
        }
      } catch (ForbiddenByPolicyException ex) {
        throw ex;
      } catch (Exception ex) {
        state.mutThrowable = ex;
        call.describe();
      }
    } else {
      try {
        // Only a method whose defining type is List itself matches. A step whose method is defined
        // on any other type, even an implementing class, goes to the later branches.
        if (call.getMethod().getDefiningType().getRawClass().equals(List.class)
            && call.getMethod().getName().equals("add")) {
          // Only the first stored argument is passed, as the element to add, and the boolean
          // result of add is not stored for this step.
          InvocationHelper.addToList(
              state.valuesByStep.get(call.getReceiver()),
              state.valuesByStep.get(call.getArguments().get(0)));
        } else if (call.getMethod().getDefiningType().getRawClass().equals(Set.class)
            && call.getMethod().getName().equals("add")) {
          InvocationHelper.addToSet(
              state.valuesByStep.get(call.getReceiver()),
              state.valuesByStep.get(call.getArguments().get(0)));
        } else if (call.getMethod().getDefiningType().getRawClass().equals(Map.class)
            && call.getMethod().getName().equals("put")) {
          // The first and second stored arguments are the key and the value. No result is stored
          // for this step, so later steps cannot use the previous mapping.
          InvocationHelper.putInMap(
              state.valuesByStep.get(call.getReceiver()),
              state.valuesByStep.get(call.getArguments().get(0)),
              state.valuesByStep.get(call.getArguments().get(1)));
        } else if (call.getMethod().getAsmDescriptor().endsWith(")V")) {
          // void method
          try {
            state.backend.invokeWith(
                call.getMethod(),
                state.valuesByStep.get(call.getReceiver()),
                toValueList(call.getArguments(), state.valuesByStep),
                false
            );
          } catch (IllegalAccessException e) {
            throw new AssertionError("Can't access setter method " + call.getMethod(), e);
          } catch (InstantiationException e) {
            throw new AssertionError("Trying to use a constructor as a setter", e);
          }
        } else {
          // A non-void setup call keeps its result, so later steps can use it as a receiver or an
          // argument.
          Object result = state.backend.invokeWith(
              call.getMethod(),
              state.valuesByStep.get(call.getReceiver()),
              toValueList(call.getArguments(), state.valuesByStep),
              false
          );
          state.valuesByStep.put(call, result);
        }
      } catch (InvocationTargetException invocationTarget) {
        // The target exception is unwrapped before it is recorded, so arrangeThrowable holds what
        // the invoked method threw and not the reflective wrapper.
        recordException(invocationTarget.getCause());
        call.describe();
      } catch (ForbiddenByPolicyException ex) {
        state.succeeded = false;
        throw ex;
      } catch (Exception ex) {
        recordException(ex);
        call.describe();
      }
    }
    return null;
  }

  /**
   * Runs a static call with a null receiver, capturing the result or exception on the act path as
   * for other calls under test. On the setup path, Class.forName does not run reflectively: the
   * name comes straight from the first argument's literal and is loaded with state.classLoader.
   */
  private Void executeStaticCall(StaticMethodExpression call) {
    ArgumentFlags staticSignature = call.getMethod();
    // Catch up errors
    if (state.actStatements.contains(call)) {
      try {
        Object result = state.backend.invokeWith(
            staticSignature,
            null,
            toValueList(call.getArguments(), state.valuesByStep),
            true
        );
        state.valuesByStep.put(call, result);
        state.returnValue = result;
      } catch (InvocationTargetException invocationTarget) {
        state.mutThrowable = invocationTarget.getCause();
        call.describe();
      } catch (ForbiddenByPolicyException ex) {
        throw ex;
      } catch (Exception ex) {
        state.mutThrowable = ex;
        call.describe();
      }
    } else {
      try {
        Class<?> c;
        Object result;
        if ((c = staticSignature.getDefiningType().getRawClass()) == Class.class
            && staticSignature.getName().equals("forName")) {
          // The first argument must be an ImmediateExpression holding a String. Otherwise a cast
          // throws ClassCastException, which is recorded as a setup failure by the catch below.
          String name = (String) ((ImmediateExpression) call.getArguments().get(0)).getRawValue();
          result = InvocationHelper.loadClass(name, state.classLoader);
        } else {
          result = state.backend.invokeWith(staticSignature,
              null,
              toValueList(call.getArguments(), state.valuesByStep),
              false
          );
        }
        state.valuesByStep.put(call, result);
      } catch (InvocationTargetException invocationTarget) {
        recordException(invocationTarget.getCause());
        call.describe();
      } catch (ForbiddenByPolicyException ex) {
        state.succeeded = false;
        throw ex;
      } catch (Exception ex) {
        recordException(ex);
        call.describe();
      }
    }
    return null;
  }

  /**
   * Converts a step-level matcher into a runtime one. A ValueArgument becomes an equality matcher
   * on the stored value of its step, and a TypedArgument becomes a type matcher. Any other kind
   * throws IllegalArgumentException, which the callers do not catch, so it leaves the visit.
   */
  private ArgumentMatcher<Object> toArgumentMatcher(
      com.zalviren.tir.steps.base.stubbing.ArgumentMatcher argument) {
    if (argument instanceof ValueArgument) {
      Object referenced = state.valuesByStep.get(((ValueArgument) argument).value);
      return new EqualsMatcher<>(referenced);
    } else if (argument instanceof TypedArgument) {
      return new TypeMatcher<>(((TypedArgument) argument).type);
    }
    throw new IllegalArgumentException("TIR executor: unknown mocking argument matcher type.");
  }

  /**
   * Maps each stubbing action kind to its runtime action. Return, throw and answer actions read
   * their value step from the map when converted, so that step must already have been visited.
   * UnsupportedAction becomes a call to the real method, and an unknown kind throws
   * IllegalArgumentException.
   */
  private StubAction<Object> toMockAction(MockAction action) {
    if (action instanceof ReturnValueAction) {
      Object referenced = state.valuesByStep.get(((ReturnValueAction) action).value);
      return new com.zalviren.tir.mocking2.ReturnValueAction<>(referenced);
    } else if (action instanceof ThrowAction) {
      Object referenced = state.valuesByStep.get(((ThrowAction) action).value);
      return new com.zalviren.tir.mocking2.ThrowAction<>(referenced);
    } else if (action instanceof UnsupportedAction) {
      return new CallRealMethodAction<>();
    } else if (action instanceof DoNothingAction) {
      return new com.zalviren.tir.mocking2.DoNothingAction<>();
    } else if (action instanceof AnswerAction) {
      AnswerAction answer = (AnswerAction) action;
      return new KeyAnswerAction<>(answer.getKey(),
              state.valuesByStep.get(answer.value));
    }
    throw new IllegalArgumentException("TIR executor: unknown mock action type.");
  }

  /**
   * Converts every matcher and action before calling the backend, so a conversion error stops the
   * visit before any stubbing happens. The backend then applies the actions to the method on the
   * stored target. The three reflective checked exceptions fail the run.
   */
  private Void executeMockInstanceMethod(MockInstanceMethodTerm term) {
    List<ArgumentMatcher<Object>> matchers = term.getArgumentMatchers().stream()
        .map(this::toArgumentMatcher)
        .collect(Collectors.toList());

    List<StubAction<Object>> actions = term.getActions().stream()
        .map(this::toMockAction)
        .collect(Collectors.toList());

    try {
      state.backend.applyMockActions(
          term.getMethod(),
          state.valuesByStep.get(term.getTarget()),
          matchers,
          actions);
    } catch (IllegalAccessException
        | InstantiationException
        | InvocationTargetException e) {
      term.describe();
      state.succeeded = false;
    }

    return null;
  }

  /**
   * Follows the same steps as the instance-method stubbing, passing the target step's stored value
   * to the backend as the mock to stub.
   */
  private Void executeMockStaticMethod(MockStaticMethodTerm term) {

    List<ArgumentMatcher<Object>> matchers = term.getArgumentMatchers().stream()
        .map(this::toArgumentMatcher)
        .collect(Collectors.toList());

    List<StubAction<Object>> actions = term.getActions().stream()
        .map(this::toMockAction)
        .collect(Collectors.toList());

    try {
      state.backend.applyMockActions(
          term.getMethod(),
          state.valuesByStep.get(term.getTarget()),
          matchers,
          actions);
    } catch (IllegalAccessException
        | InstantiationException
        | InvocationTargetException e) {
      term.describe();
      state.succeeded = false;
    }

    return null;
  }

  /**
   * Splits into act and setup paths as executeConstructor does. On the act path the result becomes
   * state.returnValue and any exception becomes state.mutThrowable. On the setup path a failure is
   * unwrapped and recorded, which stops the run.
   */
  private Void executeReflectiveConstructor(ReflectiveConstructorCall term) {
    // Catch up errors
    if (state.actStatements.contains(term)) {
      try {
        Object result = state.backend.invokeWith(
            term.getMethod(), null, toValueList(term.getArguments(), state.valuesByStep), true);
        state.valuesByStep.put(term, result);
        state.returnValue = result;
      } catch (InvocationTargetException invocationTarget) {
        state.mutThrowable = invocationTarget.getCause();
        term.describe();
      } catch (ForbiddenByPolicyException ex) {
        throw ex;
      } catch (Exception ex) {
        state.mutThrowable = ex;
        term.describe();
      }
    } else {
      try {
        Object result = state.backend.invokeMethod(term.getMethod(),
            toValueList(term.getArguments(), state.valuesByStep));
        state.valuesByStep.put(term, result);
      } catch (InvocationTargetException invocationTarget) {
        recordException(invocationTarget.getCause());
        term.describe();
      }
    }
    return null;
  }

  /**
   * Reads the named field through InvocationHelper, using the term's declaring class and the
   * stored target. Every exception goes through recordException, so even a missing field can
   * become arrangeThrowable.
   */
  private Void executeReflectiveFieldGet(ReflectiveFieldGet term) {
    try {
      Object base = state.valuesByStep.get(term.getTarget());
      Object result = InvocationHelper.readFieldOf(term.getDeclaringClass(), base, term.getFieldName());
      state.valuesByStep.put(term, result);
    } catch (Exception ex) {
      recordException(ex);
    }
    return null;
  }

  /**
   * Writes the stored value into the named field of the stored target, using the term's declaring
   * class. As with the reflective read, every exception is recorded through recordException.
   */
  private Void executeReflectiveFieldPut(ReflectiveFieldPut put) {
    try {
      Object base = state.valuesByStep.get(put.getTarget());
      Object value = state.valuesByStep.get(put.getValue());
      InvocationHelper.writeFieldOf(put.getDeclaringClass(), base, put.getFieldName(), value);
    } catch (Exception ex) {
      recordException(ex);
    }
    return null;
  }

  /**
   * Resolves the static field by declared name on the owner class and stores its current value. A
   * missing field only fails the run, and other exceptions are not caught here.
   */
  private Void executeStaticFieldGet(StaticFieldGetTerm step) {
    try {
      state.valuesByStep.put(step, state.backend.readStaticField(
          TypeTerms.findClass(step.getOwner()).getDeclaredField(step.getField())
      ));
    } catch (NoSuchFieldException exception) {
      step.describe();
      state.succeeded = false;
    }
    return null;
  }

  /**
   * Writes the stored value into the static field. As with the getter, getDeclaredField searches
   * only the owner class, so a static field inherited from a superclass is not found and the run
   * fails.
   */
  private Void executeStaticFieldPut(StaticFieldPutTerm putTerm) {
    try {
      InvocationHelper.writeStaticField(
          TypeTerms.findClass(putTerm.getOwner()).getDeclaredField(putTerm.getField()),
          state.valuesByStep.get(putTerm.getValue())
      );
    } catch (NoSuchFieldException e) {
      putTerm.describe();
      state.succeeded = false;
    }
    return null;
  }

  /**
   * Asks the backend to check that the method was called on the stored mock the given number of
   * times. An UnexpectedInvocationCount fails the run and is never collected in assertionTargets.
   */
  private Void executeVerifyMock(VerifyMockTerm term) {
    List<ArgumentMatcher<Object>> matchers = term.getArgumentMatchers().stream()
        .map(this::toArgumentMatcher)
        .collect(Collectors.toList());

    try {
      state.backend.verifyInvocationCount(
          term.getMethod(),
          state.valuesByStep.get(term.getTarget()),
          term.getTimes());
    } catch (InvocationHelper.UnexpectedInvocationCount unexpectedInvocationTimes) {
      term.describe();
      state.succeeded = false;
    }

    return null;
  }

  @Override
  public final Object visit(VerifyMockTerm term) {
    return executeVerifyMock(term);
  }

  @Override
  public final Object visit(StaticFieldPutTerm term) {
    return executeStaticFieldPut(term);
  }

  @Override
  public final Object visit(StaticFieldGetTerm step) {
    return executeStaticFieldGet(step);
  }

  @Override
  public final Object visit(SpyInstanceTerm term) {
    // A spy cannot be produced here, so reaching one ends the run with no value stored. The same
    // applies to ReflectiveMock.
    state.succeeded = false;
    return null;
  }

  @Override
  public final Object visit(ThisTerm term) {
    // Stores the object returned by InvocationHelper.getPlaceholder under this step, so later
    // steps that read it find an entry.
    state.valuesByStep.put(term, InvocationHelper.getPlaceholder());
    return null;
  }

  @Override
  public final Object visit(ReflectiveMock term) {
    state.succeeded = false;
    return null;
  }

  @Override
  public final Object visit(ReflectiveFieldPut put) {
    return executeReflectiveFieldPut(put);
  }

  @Override
  public final Object visit(ReflectiveFieldGet get) {
    return executeReflectiveFieldGet(get);
  }

  @Override
  public final Object visit(ReflectiveConstructorCall t) {
    return executeReflectiveConstructor(t);
  }

  @Override
  public final Object visit(MockStaticMethodTerm term) {
    return executeMockStaticMethod(term);
  }

  @Override
  public final Object visit(MockInstanceMethodTerm term) {
    return executeMockInstanceMethod(term);
  }

  @Override
  public final Object visit(MockInstanceTerm term) {
    // Creates a mock of the term's type through the backend and stores it, so stubbing and
    // verification steps that target this step find it in the map.
    state.valuesByStep.put(term, state.backend.mockOf(term.getType()));
    return null;
  }

  @Override
  public final Object visit(MockClassTerm term) {
    IMockedStatic mock = state.backend.staticMockOf(term.getType());
    // Each static mock is also kept in state.mocks, so every static mock created during the
    // run can be reached from state, not only through the value map.
    state.mocks.add(mock);
    state.valuesByStep.put(term, mock);
    return null;
  }

  @Override
  public final Object visit(StaticMethodExpression exp) {
    return executeStaticCall(exp);
  }

  @Override
  public final Object visit(InstanceMethodExpression exp) {
    return executeVirtualCall(exp);
  }

  @Override
  public final Object visit(ConstructorExpression exp) {
    return executeConstructor(exp);
  }

  @Override
  public final Object visit(ImmediateExpression imm) {
    // Stores a literal according to its kind: enum constants through asIs, strings through intern,
    // an explicit null as a null entry, and anything else through identity. The order matters,
    // because the enum test runs first and a String raw value is handled before the null test.
    if (TypeTerms.isEnum(imm.getType())) {
      // Are we sure these instances are going to be
      // then compared with identity order against those
      // directly picked from the Enum classes?
      // Or the Enum instance management is done outside the JVM?
      // IF inside then we must return the actual instance
      Enum<?> enumConstant = (Enum<?>) imm.getValue();
      state.valuesByStep.put(imm, InvocationHelper.asIs(enumConstant));
    } else if (imm.getRawValue() instanceof String) {
      state.valuesByStep.put(imm, InvocationHelper.intern((String) imm.getRawValue()));
    } else if (imm.isNull()) {
      state.valuesByStep.put(imm, null);
    } else {
      // The type check is a Java assert, so with assertions disabled a type term of another kind
      // fails with ClassCastException in the cast that follows.
      assert imm.getType() instanceof ClassTypeTerm
          : "Non-null immediate has class type, got " + imm.getType();
      ((ClassTypeTerm) imm.getType()).getRawClass();
      state.valuesByStep.put(imm, InvocationHelper.identity(imm.getRawValue()));
    }
    return null;
  }

  @Override
  public final Object visit(GetBeanExpression bean) {
    // Gets an instance from the backend by type and bean name and stores it under this step.
    state.valuesByStep.put(bean, state.backend.instantiate(bean.getType(), bean.getBeanName()));
    return null;
  }

  @Override
  public final Object visit(FieldPutTerm putTerm) {
    return executeFieldWrite(putTerm);
  }

  @Override
  public final Object visit(FieldAccessStep step) {
    return executeFieldAccess(step);
  }

  @Override
  public final Object visit(CastExpression2 coerce) {
    // Converts the stored operand to the target type through the backend and stores the result
    // under this step. The operand's own map entry is left as it was.
    state.valuesByStep.put(coerce,
        state.backend.coerce(state.valuesByStep.get(coerce.getOperand()), coerce.getType()));
    return null;
  }

  @Override
  public final Object visit(AssertDoesNotThrow exp) {
    return executeAssertDoesNotThrow(exp);
  }

  @Override
  public final Object visit(AssertSame exp) {
    return executeAssertSame(exp);
  }

  @Override
  public final Object visit(AssertInvoke exp) {
    return executeAssertInvoke(exp);
  }

  @Override
  public final Object visit(AssertInstanceOf assertion) {
    return executeAssertInstanceOf(assertion);
  }

  /**
   * The class match uses equals, so a subclass does not count. For example, expecting
   * RuntimeException when IllegalStateException was thrown fails the run. If the type term has no
   * raw class, the Optional is empty and the run fails as well.
   */
  @Override
  public final Object visit(AssertThrows fail) {
    // Only checked when the target is under test.
    if (state.actStatements.contains(fail.getTarget())) {
      // ...this execution can not prove the assertion.
      if (state.mutThrowable == null) {
        state.succeeded = false;
      } else {
        // The thrown exception must be of the expected class.
        Optional<?> subject = fail.getType().getOptionalRawClass()
            .filter(e -> state.mutThrowable.getClass().equals(e));
        // ...this execution can not prove the assertion.
        if (!subject.isPresent()) {
          state.succeeded = false;
        }
      }
    }
    return null;
  }

  @Override
  public final Object visit(AssertEquals exp) {
    return executeAssertEquals(exp);
  }

  @Override
  public final Object visit(ArrayLiteral literal) {
    // Builds an array of the element type, the first type argument of the literal's type, filled
    // with the stored element values in order. For example, elements holding 1, 2 and 3 give a
    // three-element array.
    state.valuesByStep.put(
        literal,
        InvocationHelper.newArrayFrom(
            literal.getType().getTypeArguments()[0],
            toValueList(literal.getElements(), state.valuesByStep)
        )
    );
    return null;
  }

  @Override
  public final Object visit(ArrayLength length) {
    // Stores the length of the stored array under this step, so later size or index steps can
    // refer to it.
    state.valuesByStep.put(
        length,
        InvocationHelper.arrayLength(state.valuesByStep.get(length.getArray()))
    );
    return null;
  }

  @Override
  public final Object visit(ArrayLoad load) {
    // Reads the element at the stored index. Unlike ArrayStore, nothing is caught here, so any
    // exception from the helper or from toInt leaves the visit.
    state.valuesByStep.put(
        load,
        InvocationHelper.getArrayElement(
            state.valuesByStep.get(load.getArray()),
            toInt(state.valuesByStep.get(load.getIndex()))
        )
    );
    return null;
  }

  @Override
  public final Object visit(AssertArrayEquals exp) {
    return executeAssertArrayEquals(exp);
  }

  @Override
  public final Object visit(ArrayStore arrayDef) {
    return executeArrayStore(arrayDef);
  }

  @Override
  public final Object visit(NewArray newArray) {
    return executeNewArray(newArray);
  }
}
