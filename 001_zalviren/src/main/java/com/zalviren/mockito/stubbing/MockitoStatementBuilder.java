/*
 * Translates mock stubbing and verification terms into Mockito source code as JDT AST nodes, and
 * registers each finished statement with the recorder. stubMethod, stubConsecutive and
 * verifyStatement are the entry points. Stubbing builds a call chain that starts from when(...)
 * and appends one chained call per action; void instance methods instead get one
 * doNothing()/doThrow(...).when(mock).f(...) statement per action. argumentMatchers supplies one
 * any-style matcher per parameter for both stubbing and verification, and lambdaForInvocation
 * wraps those matchers into a lambda or method reference for static mocks. The Mockito version
 * given at construction only changes how the answer lambda reads its second argument.
 */
package com.zalviren.mockito.stubbing;

import com.zalviren.translator.AstFactory;
import com.zalviren.translator.AstNodeFactory;
import com.zalviren.translator.ArrangeActAssertWriter;
import com.zalviren.translator.TypeNameBuilder;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayAccess;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Block;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ExpressionMethodReference;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.LambdaExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PrimitiveType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ReturnStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import com.zalviren.tir.steps.base.stubbing.MockAction;
import com.zalviren.tir.steps.base.stubbing.DoNothingAction;
import com.zalviren.tir.steps.base.stubbing.ReturnValueAction;
import com.zalviren.tir.steps.base.stubbing.ThrowAction;
import com.zalviren.tir.steps.base.stubbing.AnswerAction;
import com.zalviren.tir.steps.base.stubbing.TypedArgument;
import com.zalviren.tir.steps.base.stubbing.UnsupportedAction;
import com.zalviren.tir.expression.mock.MockInstanceMethodTerm;
import com.zalviren.tir.expression.mock.MockStaticMethodTerm;
import com.zalviren.tir.expression.mock.MockClassTerm;
import com.zalviren.tir.expression.mock.VerifyMockTerm;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.cover.commons.mockito.MockitoVersion;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.adt.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/** Builds Mockito statements based on the provided custom expressions and statements. */
public class MockitoStatementBuilder {
  /**
   * All collaborators are injected once and never reassigned; the recorder both resolves terms to
   * their expressions (getExpression) and collects the generated statements, while context turns
   * type terms into full JDT Type nodes.
   */
  private final AST ast;
  private final TypeNameBuilder names;
  private final AstNodeFactory expressions;
  private final ArrangeActAssertWriter recorder;
  private final AstFactory context;
  /**
   * Used only in the answer branch of stubMethod to choose the InvocationOnMock accessor matching
   * the target Mockito API.
   */
  private final MockitoVersion mockitoVersion;

  public MockitoStatementBuilder(
      AST ast,
      TypeNameBuilder names,
      AstNodeFactory expressions,
      ArrangeActAssertWriter recorder,
      AstFactory context,
      MockitoVersion mockitoVersion) {
    this.ast = ast;
    this.context = context;
    this.expressions = expressions;
    this.recorder = recorder;
    this.names = names;
    this.mockitoVersion = mockitoVersion;
  }

  /** Example: Mockito.when(obj.f(argMatchers)).thenReturn(sth) */
  public final void stubMethod(MockInstanceMethodTerm mockInstanceMethodTerm) {
    // A void call cannot be the argument of when(...) in Java, so void methods take the
    // doX().when(mock).f(...) form instead and this method returns early.
    if (mockInstanceMethodTerm
        .getMethod()
        .getReturnType()
        .equals(TypeTerms.voidType)) {
      mockVoidInstanceMethod(mockInstanceMethodTerm);
      return;
    }
    // One matcher per declared parameter, so the stub matches any input; e.g. f(int, String)
    // yields anyInt() and Mockito.<String>any().
    List<Expression> argMatchers =
        argumentMatchers(mockInstanceMethodTerm.getMethod());
    // The call on the mock that goes inside when(...), e.g. obj.f(Mockito.anyInt(),
    // Mockito.<String>any()), with the target resolved through the recorder.
    MethodInvocation mockToMock =
        expressions.buildInvocation(
            recorder.getExpression(mockInstanceMethodTerm.getTarget()),
            mockInstanceMethodTerm.getMethod().getName(),
            true,
            argMatchers.toArray(new Expression[0]));
    MethodInvocation invocation;
    // For an interface-typed target the when call is built by hand so that the method's return
    // type becomes an explicit type argument, e.g.
    // Mockito.<List<String>>when(obj.get(Mockito.anyInt())).
    if (mockInstanceMethodTerm.getTarget().getType().matchesClass(Class::isInterface)) {
      // Interface mocks get an explicit type argument on "when".
      invocation = ast.newMethodInvocation();
      invocation.setExpression(
          names.qualifiedTypeName(ClassName.fromQualifiedName("org.mockito.Mockito")));
      invocation.setName(ast.newSimpleName("when"));
      invocation
          .typeArguments()
          .add(context.toFullType(mockInstanceMethodTerm.getMethod().getReturnType()));
      invocation.arguments().add(mockToMock);
    } else {
      invocation =
          expressions.newInvocationFromName(
              names.qualifiedName("org.mockito.Mockito", "when"), mockToMock);
    }
    // Actions are appended in order to one chain, so when(...).thenReturn(a).thenThrow(e) answers
    // the first call with a and later calls by throwing e, following Mockito's consecutive
    // stubbing.
    for (MockAction action : mockInstanceMethodTerm.getActions()) {
      // Unsupported and do-nothing actions end the translation with an IllegalArgumentException
      // for non-void methods; nothing has been recorded yet at this point.
      if (action instanceof UnsupportedAction) {
        throw new IllegalArgumentException("This action is not yet implemented " + action);
      }
      if (action instanceof DoNothingAction) {
        throw new IllegalArgumentException("This action is not yet implemented " + action);
      }
      if (action instanceof ReturnValueAction) {
        invocation = chainThenReturn(invocation, (ReturnValueAction) action);
      } else if (action instanceof ThrowAction) {
        invocation = chainThenThrow(invocation, (ThrowAction) action);
      } else if (action instanceof AnswerAction) {
        // The answer lambda written here is specific to a KeyHolder second argument, e.g.
        // invocation -> { KeyHolder keyHolder = invocation.getArgument(1);
        // keyHolder.getKeyList().add(Collections.singletonMap("id", v)); return 1; }.
        AnswerAction answerAction = (AnswerAction) action;
        LambdaExpression lambdaExpression = expressions.newLambda("invocation");
        Block body = ast.newBlock();
        lambdaExpression.setBody(body);
        Expression argument;
        // Only the expression that reads argument index 1 depends on the version: for 1.9.5 a cast
        // of invocation.getArguments()[1], for 1.10.0 getArgumentAt(1, KeyHolder.class), and for
        // the 2.x to 4.x entries the generic getArgument(1).
        switch (mockitoVersion) {
          case MOCKITO_1_9_5:
            ArrayAccess getArguments1 = ast.newArrayAccess();
            getArguments1.setArray(
                expressions.newSimpleInvocation("invocation", "getArguments"));
            getArguments1.setIndex(ast.newNumberLiteral("1"));
            argument =
                expressions.newCast(getArguments1, newKeyHolderType());
            break;
          case MOCKITO_1_10_0:
            TypeLiteral keyHolderLiteral = ast.newTypeLiteral();
            keyHolderLiteral.setType(newKeyHolderType());
            argument = expressions.newSimpleInvocation("invocation", "getArgumentAt",
                ast.newNumberLiteral("1"),
                keyHolderLiteral);
            break;
          case MOCKITO_2_1_0:
          case MOCKITO_2_22_0:
          case MOCKITO_3_0_0:
          case MOCKITO_4_0_0:
          case MOCKITO_4_1_0:
            argument = expressions.newSimpleInvocation("invocation", "getArgument",
                ast.newNumberLiteral("1"));
            break;
          default:
            assert false : "Unsupported Mockito version.";
            argument = null;
            break;
        }
        // The declared variable type gets its own KeyHolder node, separate from any node used
        // inside the initializer.
        Name keyHolderName =
            names.qualifiedTypeName(new ClassName("org.springframework.jdbc.support", "KeyHolder"));
        SimpleType keyHolderType = ast.newSimpleType(keyHolderName);
        VariableDeclarationStatement keyHolder =
            expressions.newVariableDeclaration(
                keyHolderType, "keyHolder", argument);
        body.statements().add(keyHolder);
        // The map value is the expression the recorder holds for the action's value term, stored
        // under the fixed key "id".
        MethodInvocation singletonMapCall =
            expressions.newStaticInvocation(
                names.typeName(Collections.class),
                "singletonMap",
                expressions.newStringLiteral("id"),
                recorder.getExpression(answerAction.value));
        MethodInvocation getKeyList = expressions.newSimpleInvocation("keyHolder", "getKeyList");
        MethodInvocation add = expressions.newInvocation(getKeyList, "add");
        add.arguments().add(singletonMapCall);
        body.statements().add(ast.newExpressionStatement(add));
        // The lambda always returns the literal 1, whatever value was stored.
        ReturnStatement returnValue = expressions.newReturn(ast.newNumberLiteral("1"));
        body.statements().add(returnValue);
        // The chain so far is parenthesized before thenAnswer is appended, and the result becomes
        // the new head for any further actions.
        invocation =
            expressions.newInvocation(
                expressions.parenthesize(invocation), "thenAnswer", lambdaExpression);
      } else {
        throw new IllegalArgumentException("This mock action does not exist " + action);
      }
    }
    // The whole chain becomes a single statement registered against the stubbing term.
    recorder.addExpressionStatement(invocation, mockInstanceMethodTerm);
  }

  /**
   * Stubs a static method by calling when on the expression recorded for the mock target, e.g.
   * mocked.when(Foo::bar).thenReturn(x), and appends one call per action as in stubMethod.
   */
  public final void stubConsecutive(MockStaticMethodTerm mockStaticMethodTerm) {
    Expression stubbedCall =
        lambdaForInvocation(mockStaticMethodTerm.getMethod());
    MethodInvocation invocation =
        expressions.newInvocation(
            recorder.getExpression(mockStaticMethodTerm.getTarget()), "when", stubbedCall);
    for (MockAction action : mockStaticMethodTerm.getActions()) {
      if (action instanceof UnsupportedAction) {
        throw new IllegalArgumentException("This action is not yet implemented " + action);
      }

      // Do-nothing becomes an answer that returns null, written without parentheses around the
      // parameter: thenAnswer(invocation -> null).
      if (action instanceof DoNothingAction) {
        LambdaExpression argument = expressions.newLambda("invocation");
        argument.setParentheses(false);
        argument.setBody(expressions.newNullLiteral());
        invocation = expressions.newInvocation(invocation, "thenAnswer", argument);
      } else if (action instanceof ReturnValueAction) {
        invocation = chainThenReturn(invocation, (ReturnValueAction) action);
      } else if (action instanceof ThrowAction) {
        invocation = chainThenThrow(invocation, (ThrowAction) action);
      } else {
        throw new IllegalArgumentException("This mock action does not exist " + action);
      }
    }
    // As with instance stubbing, the complete chain is recorded as one statement for the term.
    recorder.addExpressionStatement(invocation, mockStaticMethodTerm);
  }

  /**
   * This turns the provided method into a lambda expression, wrapping the arguments with <code>
   * any()</code> calls where needed, or into a method reference when it takes no arguments.
   */
  private Expression lambdaForInvocation(ArgumentFlags environment) {
    // Determine to what to invoke a method on.
    Name methodTarget =
        names.qualifiedTypeName(ClassName.fromClass(environment.getExecutable().getDeclaringClass()));

    // The matchers decide the shape: with none the call becomes a method reference such as
    // Foo::bar, otherwise a lambda such as () -> Foo.bar(Mockito.anyInt()).
    List<Expression> arguments = argumentMatchers(environment);
    if (arguments.isEmpty()) {
      ExpressionMethodReference methodReference = expressions.newMethodReference();
      methodReference.setExpression(methodTarget);
      methodReference.setName(ast.newSimpleName(environment.getName()));
      return methodReference;
    }

    MethodInvocation lambdaBody =
        expressions.newStaticInvocation(
            methodTarget, environment.getName(), arguments.toArray(new Expression[0]));
    // newLambda() is called without a parameter name, so the lambda takes no arguments.
    LambdaExpression result = expressions.newLambda();
    result.setBody(lambdaBody);
    return result;
  }

  /** Creates expressions that make Mockito stub on any input. */
  private List<Expression> argumentMatchers(ArgumentFlags environment) {
    // The typed arguments are kept in a list parallel to the matchers so the last parameter's type
    // is still available for the varargs case; with no parameters both lists stay empty.
    List<TypedArgument> typedArguments = new ArrayList<>();
    List<Expression> argumentMatchers = new ArrayList<>();
    for (TypeDescriptor2 param : environment.getParameterTypes()) {
      TypedArgument typedArgument = new TypedArgument(param);
      typedArguments.add(typedArgument);
      argumentMatchers.add(anyMatcher(typedArgument));
    }

    // For a varargs method the last matcher is replaced, not appended, so the list length still
    // equals the parameter count; e.g. f(int, String...) gives Mockito.anyInt() and (String[])
    // Mockito.any().
    if (environment.getExecutable().isVarArgs()) {
      assert (!typedArguments.isEmpty() && !argumentMatchers.isEmpty())
          : "can only set varargs if there are arguments";
      CollectionUtils.setLast(argumentMatchers, anyVarArgs(CollectionUtils.last(typedArguments)));
    }

    return argumentMatchers;
  }

  /** Creates a new KeyHolder type node. */
  private SimpleType newKeyHolderType() {
    // Returns a new node on each call because a JDT node can have only one parent, so one
    // KeyHolder type node cannot appear twice in a tree.
    return ast.newSimpleType(
        names.qualifiedTypeName(new ClassName("org.springframework.jdbc.support", "KeyHolder")));
  }

  /** Chains then return statement call to the given method invocation. */
  private MethodInvocation chainThenReturn(
      Expression target, ReturnValueAction returnValueAction) {
    // The target is used as is, unlike chainThenThrow, which parenthesizes it; the returned value
    // comes from the recorder's expression for the action's value term.
    MethodInvocation invocation = ast.newMethodInvocation();
    invocation.setExpression(target);
    invocation.setName(ast.newSimpleName("thenReturn"));
    Expression expression = recorder.getExpression(returnValueAction.value);
    invocation.arguments().add(expression);
    return invocation;
  }

  /** Chains then throw statement call to the given method invocation. */
  private MethodInvocation chainThenThrow(Expression at, ThrowAction throwAction) {
    MethodInvocation invocation = ast.newMethodInvocation();
    // The target is wrapped in parentheses before thenThrow is appended; the thrown value is the
    // recorder's expression for the throw term.
    invocation.setExpression(expressions.parenthesize(at));
    invocation.setName(ast.newSimpleName("thenThrow"));
    Expression expression = recorder.getExpression(throwAction.value);
    invocation.arguments().add(expression);
    return invocation;
  }

  /**
   * Constructs an any(){Int,Long,Short,..} expression.
   *
   * @param argument The argument for which this expression is created.
   * @return An expression that conforms to TypedArgument
   */
  private MethodInvocation anyPrimitive(TypedArgument argument) {
    assert argument.type.matchesClass(Class::isPrimitive)
        : "type needs to be a primitive in isAForPrimitive";

    assert argument.type.getOptionalRawClass().isPresent()
        : "primitive types must have underlying classes, got " + argument.type;

    // The raw class selects the typed matcher, e.g. long gives Mockito.anyLong(); void.class also
    // counts as primitive for Class.isPrimitive, and it falls through to the exception because it
    // matches none of the eight branches.
    Class<?> primitiveRawType = argument.type.getOptionalRawClass().get();
    final Name anyMethod;
    if (primitiveRawType.equals(int.class)) {
      anyMethod = names.qualifiedName("org.mockito.Mockito", "anyInt");
    } else if (primitiveRawType.equals(long.class)) {
      anyMethod = names.qualifiedName("org.mockito.Mockito", "anyLong");
    } else if (primitiveRawType.equals(short.class)) {
      anyMethod = names.qualifiedName("org.mockito.Mockito", "anyShort");
    } else if (primitiveRawType.equals(float.class)) {
      anyMethod = names.qualifiedName("org.mockito.Mockito", "anyFloat");
    } else if (primitiveRawType.equals(double.class)) {
      anyMethod = names.qualifiedName("org.mockito.Mockito", "anyDouble");
    } else if (primitiveRawType.equals(boolean.class)) {
      anyMethod = names.qualifiedName("org.mockito.Mockito", "anyBoolean");
    } else if (primitiveRawType.equals(byte.class)) {
      anyMethod = names.qualifiedName("org.mockito.Mockito", "anyByte");
    } else if (primitiveRawType.equals(char.class)) {
      anyMethod = names.qualifiedName("org.mockito.Mockito", "anyChar");
    } else {
      throw new IllegalArgumentException("Invalid primitive type " + primitiveRawType);
    }
    return expressions.newInvocationFromName(anyMethod);
  }

  /** Constructs a Mockito.&lt;T&gt;any() expression. */
  private Expression anyReference(TypedArgument argument) {
    assert !TypeTerms.isPrimitive(argument.type) : "Type needs to be non-primitive in isAForReferenceType";

    MethodInvocation invocation = ast.newMethodInvocation();
    invocation.setExpression(
        names.qualifiedTypeName(ClassName.fromQualifiedName("org.mockito.Mockito")));
    invocation.setName(ast.newSimpleName("any"));
    // Wildcard bounds are resolved by TypeTerms before the type argument is built, so the matcher
    // reads e.g. Mockito.<String>any().
    invocation.typeArguments().add(context.toFullType(TypeTerms.resolveWildcardBounds(argument.type)));
    return invocation;
  }

  /**
   * Builds an untyped Mockito.any() cast to the varargs array type so it can stand for the entire
   * variable-argument part.
   */
  private Expression anyVarArgs(TypedArgument argument) {
    assert TypeTerms.isArrayType(argument.type) : "Type needs to be array in isAForVarArgs";

    MethodInvocation invocation =
        expressions.newInvocationFromName(names.qualifiedName("org.mockito.Mockito", "any"));
    Type type;
    // Primitive component arrays are turned into a type directly, e.g. (int[]); otherwise the
    // array type is assembled from a package name and the component's type name via TypeTerms,
    // e.g. (String[]).
    if (TypeTerms.isPrimitive(TypeTerms.getComponentType(argument.type))) {
      type = context.toFullType(argument.type);
    } else {
      Name componentType =
          names.qualifiedTypeName(
              new ClassName(
                  TypeTerms.getRawClassPackageName(argument.type),
                  TypeTerms.getTypeName(TypeTerms.getComponentType(argument.type))));
      type = ast.newArrayType(ast.newSimpleType(componentType));
    }

    // The cast fixes the matcher's static type to the array type of the varargs parameter.
    return expressions.newCast(invocation, type);
  }

  /** Provides an 'any' match for a particular selector with arbitrary types. */
  private Expression anyMatcher(TypedArgument argument) {
    // The generic any() returns null, which would fail when unboxed into a primitive parameter, so
    // primitives need the type-specific matchers.
    if (TypeTerms.isPrimitive(argument.type)) {
      // We need to select the correct primitive to function correctly.
      return anyPrimitive(argument);
    }
    return anyReference(argument);
  }

  /**
   * Returns Mockito.mock(Foo.class) for the given class literal without recording anything;
   * placing the expression is left to the caller.
   */
  public final MethodInvocation buildMock(TypeLiteral typeLiteral) {
    return expressions.newInvocationFromName(
        names.qualifiedName("org.mockito.Mockito", "mock"), typeLiteral);
  }

  /**
   * Same as buildMock but emits Mockito.mockStatic(Foo.class).
   */
  public final MethodInvocation buildMockStatic(TypeLiteral typeLiteral) {
    return expressions.newInvocationFromName(
        names.qualifiedName("org.mockito.Mockito", "mockStatic"), typeLiteral);
  }

  /**
   * Creates a verify statement e.g. Mockito.verify(obj, never()).f();.
   * {@code
   * @Test
   * public void methodName() {
   *   mockObject.f();
   *
   *   Mockito.verify(mockObject).f();}
   * }
   *
   * @param verifyMockStmt a verify statement for static or instance mocks
   */
  public final void verifyStatement(VerifyMockTerm verifyMockStmt) {
    // Static mocks verify through the mock's own verify method with a lambda or method reference,
    // e.g. mocked.verify(Foo::bar, Mockito.never()); instance mocks use
    // Mockito.verify(obj).f(matchers).
    if (verifyMockStmt.getTarget() instanceof MockClassTerm) {
      // Static mock
      MockClassTerm mock = (MockClassTerm) verifyMockStmt.getTarget();
      // A null mode means exactly one call is expected, so the one-argument verify form is emitted
      // and Mockito's default of one invocation applies.
      MethodInvocation times = verifyTimes(verifyMockStmt.getTimes());
      Expression invocation = lambdaForInvocation(verifyMockStmt.getInvocation());
      Expression target = recorder.getExpression(mock);
      MethodInvocation clazz =
          times != null
              ? expressions.newInvocation(target, "verify", invocation, times)
              : expressions.newInvocation(target, "verify", invocation);
      recorder.addExpressionStatementChecked(clazz, verifyMockStmt);
    } else {
      // The instance target is parenthesized before being passed to Mockito.verify.
      Expression mock =
          expressions.parenthesize(recorder.getExpression(verifyMockStmt.getTarget()));
      MethodInvocation times = verifyTimes(verifyMockStmt.getTimes());
      Name verify = names.qualifiedName("org.mockito.Mockito", "verify");
      MethodInvocation verifyInvocation =
          times != null
              ? expressions.newInvocationFromName(verify, mock, times)
              : expressions.newInvocationFromName(verify, mock);
      // The verified call gets the same any-style matchers as stubbing, so verification accepts
      // any arguments.
      List<Expression> matchers =
          argumentMatchers(verifyMockStmt.getInvocation());
      MethodInvocation methodInvocation =
          expressions.buildInvocation(
              verifyInvocation,
              verifyMockStmt.getInvocation().getName(),
              true,
              matchers.toArray(new Expression[matchers.size()]));

      recorder.addExpressionStatementChecked(methodInvocation, verifyMockStmt);
    }
  }

  /**
   * Gives the number of expected invocations from the calling Mockito method.
   *
   * @param times The number of times the mock is invoked.
   * @return The verification mode, or null when exactly one invocation is expected.
   */
  @Nullable
  private MethodInvocation verifyTimes(int times) {
    // Only three outcomes exist: 0 gives Mockito.never(), 1 gives null, and any larger count gives
    // Mockito.atLeast(1) rather than the exact number; e.g. times = 3 yields atLeast(1).
    assert times >= 0 : "VerifyMockStmt.numExpectedInvocations must not be negative.";

    switch (times) {
      case 0:
        {
          Name name = names.qualifiedName("org.mockito.Mockito", "never");
          return expressions.newInvocationFromName(name);
        }
      case 1:
        {
          // ignore for the default case.
          return null;
        }
      default:
        {
          Name number = names.qualifiedName("org.mockito.Mockito", "atLeast");
          return expressions.newInvocationFromName(number, ast.newNumberLiteral("1"));
        }
    }
  }

  /**
   * Stubs void methods on mocked classes e.g. Mockito.doNothing().when(obj).f(arg matchers).
   *
   * @param methodCall The {@link MockInstanceMethodTerm}.
   */
  private void mockVoidInstanceMethod(MockInstanceMethodTerm methodCall) {
    assert methodCall.getMethod().getReturnType().equals(TypeTerms.voidType)
        : "Non-void method supplied to mockVoidInstanceMethod.";

    // Each action yields its own complete statement instead of a chained call, so two actions
    // produce two separate doX().when(obj).f(...) statements in order.
    for (MockAction action : methodCall.getActions()) {
      // Chain "when" with the stubbed action (e.g doThrow(a).when
      MethodInvocation returnType;

      if (action instanceof UnsupportedAction) {
        throw new IllegalArgumentException("This action is not yet implemented " + action);
      } else if (action instanceof DoNothingAction) {
        Name doNothing = names.qualifiedName("org.mockito.Mockito", "doNothing");
        returnType = expressions.newInvocationFromName(doNothing);
        // The doNothing() call is recorded against the stubbing term, while a doThrow(...) call is
        // recorded against the throw action's value term.
        recorder.recordExpression(returnType, methodCall);
      } else if (action instanceof ReturnValueAction) {
        // Return-value and answer actions on void methods end the translation with an
        // IllegalArgumentException, and so do unknown action types.
        throw new IllegalArgumentException("This action is not yet implemented " + action);
      } else if (action instanceof ThrowAction) {
        ThrowAction throwAction = (ThrowAction) action;
        Expression throwable = recorder.getExpression(throwAction.value);
        Name doThrow = names.qualifiedName("org.mockito.Mockito", "doThrow");
        returnType = expressions.newInvocationFromName(doThrow, throwable);
        recorder.recordExpression(returnType, ((ThrowAction) action).value);
      } else if (action instanceof AnswerAction) {
        throw new IllegalArgumentException("This action is not yet implemented " + action);
      } else {
        throw new IllegalArgumentException("This mock action does not exist " + action);
      }

      // ".when(obj)"
      MethodInvocation timesMocked =
          expressions.newInvocation(
              returnType,
              "when",
              expressions.parenthesize(recorder.getExpression(methodCall.getTarget())));

      // Add argument matchers
      List<Expression> argumentMatchers =
          argumentMatchers(methodCall.getMethod());
      // Add method invocation and argument matchers after "when"
      // e.g "Mockito.doNothing().when(obj).f(any(),any())"
      MethodInvocation mockToMock =
          expressions.buildInvocation(
              timesMocked,
              methodCall.getMethod().getName(),
              true,
              argumentMatchers.toArray(new Expression[argumentMatchers.size()]));
      // Every generated statement is registered against the same stubbing term.
      recorder.addExpressionStatement(mockToMock, methodCall);
    }
  }
}
