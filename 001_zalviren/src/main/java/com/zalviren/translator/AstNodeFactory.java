/*
 * Builds JDT DOM nodes on one AST and holds static helpers that inspect Tir steps and derive
 * variable names. Instance methods create invocations, field accesses, casts, lambdas,
 * declarations and literals; the buildInvocation path strips most casts from arguments, and field
 * access receivers get brackets when needed. Static helpers find how one step is used by another,
 * as receiver or as argument, which parameter name or type that use has, and whether a value stays
 * usable up to a later step. Name helpers turn getter names and types into camel-case variable
 * names.
 */
package com.zalviren.translator;

import com.zalviren.cover.util.StringHelper;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.AST;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ASTNode;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ArrayType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.CastExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Expression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ExpressionMethodReference;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.FieldAccess;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.LambdaExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.MethodInvocation;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Name;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NameQualifiedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NullLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.NumberLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParameterizedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ParenthesizedExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.PrimitiveType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.QualifiedType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ReturnStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleName;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.SimpleType;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.StringLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.ThisExpression;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.Type;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.TypeLiteral;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import com.zalviren.shaded.org.eclipse.jdt.core.dom.WildcardType;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.StaticMethodExpression;
import com.zalviren.tir.d.assertion.AssertInvoke;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.FieldStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.utils.JavaKeywords;
import com.zalviren.tir.utils.MethodParameterNames;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

public class AstNodeFactory {
  /**
   * Every node made here belongs to this AST; nodes from another AST, or ones that already have a
   * parent, must go through copySubtree before being attached.
   */
  private AST ast;


  public AstNodeFactory(AST ast) {
    this.ast = ast;
  }

  @SuppressWarnings("unchecked")
  public final <T extends ASTNode> T copySubtree(T node) {
    // JDT copies keep the node's class, so the unchecked cast holds; the copy has no parent and
    // can be attached anywhere in this AST.
    return (T) ASTNode.copySubtree(ast, node);
  }

  /**
   * ThisExpression counts as a literal so that parenthesize leaves a bare `this` receiver without
   * brackets.
   */
  private static boolean isLiteral(Expression expr) {
    return
        expr instanceof NumberLiteral ||
        expr instanceof TypeLiteral ||
        expr instanceof NullLiteral ||
        expr instanceof StringLiteral ||
        expr instanceof ThisExpression;
  }

  public static Expression unwrapCast(
      Expression expression) {
    // Only one cast layer is removed: `(int) (long) x` yields `(long) x`. The operand is returned
    // as is, still a child of the cast, not a copy.
    if (expression instanceof CastExpression) {
      CastExpression castExpression =
          (CastExpression) expression;
      return castExpression.getExpression();
    } else {
      return expression;
    }
  }

  public final StringLiteral newStringLiteral(String value) {
    StringLiteral new_expr = ast.newStringLiteral();
    new_expr.setLiteralValue(value);
    return new_expr;
  }


  /**
   * Replaces each cast argument by a copy of its operand, except where the operand is a number
   * literal. Nothing is changed when {@code retainNumericCasts} is set.
   */
  private void unwrapCasts(Expression[] expressions,
      boolean retainNumericCasts) {
    // The array is edited in place, so the caller's varargs array changes too. The operand is
    // copied because it is still a child of the cast, and JDT will not attach a node that already
    // has a parent.
    for (int i = 0; i < expressions.length; i++) {
      Expression expr = expressions[i];
      boolean unwrap = expr instanceof CastExpression &&
          !(((CastExpression) expr)
              .getExpression() instanceof NumberLiteral);
      if (unwrap && !retainNumericCasts) {
        expressions[i] = copySubtree(((CastExpression) expressions[i]).getExpression());
      }
    }
  }

  /**
   * Creates a method invocation on the given simple name.
   */
  public final MethodInvocation newSimpleInvocation(String expr,
                                                    String methodName,
                                                    Expression... arguments) {
    // For example newSimpleInvocation("list", "add", x) builds `list.add(x)`, with cast arguments
    // stripped as in buildInvocation.
    return buildInvocation(ast.newSimpleName(expr), methodName, false, arguments);
  }

  /**
   * Creates a method invocation.
   */
  public final MethodInvocation newInvocation(Expression expr,
                                              String methodName, Expression... arguments) {
    return buildInvocation(expr, methodName, false, arguments);
  }

  public final MethodInvocation buildInvocation(
      @Nullable Expression expr,
      String methodName,
      boolean retainNumericCasts,
      Expression... args) {
    MethodInvocation mi = ast.newMethodInvocation();
    // A null receiver gives an unqualified call such as `foo(x)`.
    mi.setExpression(expr);
    mi.setName(ast.newSimpleName(methodName));
    unwrapCasts(args, retainNumericCasts);
    for (Expression arg : args) {
      // Arguments are attached directly, so each one must not already have a parent.
      mi.arguments().add(arg);
    }
    return mi;
  }

  public final MethodInvocation newStaticInvocation(
      @Nullable Name expr, String methodName,
      Expression... args) {
    MethodInvocation methodInvocation = ast.newMethodInvocation();
    if (expr != null) {
      methodInvocation.setExpression(expr);
    }
    methodInvocation.setName(ast.newSimpleName(methodName));
    // Unlike buildInvocation, arguments are added as given, with their casts kept.
    methodInvocation.arguments().addAll(Arrays.asList(args));

    return methodInvocation;
  }

  public final MethodInvocation newInvocationFromName(
      Name expr,
      Expression... args) {
    // A qualified name is split into its qualifier and last identifier: `Assert.assertTrue` gives
    // receiver `Assert` and method `assertTrue`. The qualifier is copied because it is still a
    // child of expr; any other name is cast to SimpleName and gives an unqualified call.
    if (expr.isQualifiedName()) {
      QualifiedName qf = (QualifiedName) expr;
      return newStaticInvocation(copySubtree(qf.getQualifier()), qf.getName().getIdentifier(), args);
    } else {
      return newStaticInvocation(null, ((SimpleName) expr).getIdentifier(), args);
    }
  }

  public final FieldAccess newFieldAccess(Expression expr,
                                          String fieldName) {
    FieldAccess fieldAccess = ast.newFieldAccess();
    // A receiver such as `a + b` is wrapped, giving `(a + b).field`, so the access binds to the
    // whole expression.
    fieldAccess.setExpression(parenthesize(expr));
    fieldAccess.setName(ast.newSimpleName(fieldName));
    return fieldAccess;
  }

  /**
   * Put brackets in if, and only if, the expression is not already a field access, invocation, name
   * or literal.
   */
  public final Expression parenthesize(Expression expr) {
    // A cast receiver is wrapped as well: `(T) x` becomes `((T) x)`, since `(T) x.f` would cast
    // the field instead.
    if (expr instanceof Name || expr instanceof MethodInvocation ||
        expr instanceof FieldAccess || isLiteral(expr)) {
      return expr;
    } else {
      ParenthesizedExpression parens = ast.newParenthesizedExpression();
      parens.setExpression(expr);
      return parens;
    }
  }

  public final CastExpression newCast(Expression expr,
                                      Type type) {
    CastExpression cast = ast.newCastExpression();
    cast.setExpression(expr);
    cast.setType(type);
    return cast;
  }
  /**
   * Create a new lambda expression with the given parameter names.
   *
   * @return A new lambda expression with the provided parameters.
   */
  public final LambdaExpression newLambda(String... parameters) {
    // Parameters are untyped fragments, giving `(a, b) -> ...`; the body is left for the caller to
    // set.
    final LambdaExpression lambda = ast.newLambdaExpression();
    for (String str : parameters) {
      VariableDeclarationFragment vdf = ast.newVariableDeclarationFragment();
      vdf.setName(ast.newSimpleName(str));
      lambda.parameters().add(vdf);
    }
    return lambda;
  }

  public final VariableDeclarationStatement newVariableDeclaration(Type type,
                                                                   String name,
                                                                   Expression initializer) {
    // The statement holds a single fragment, giving `Type name = initializer;`.
    VariableDeclarationFragment vdf = ast.newVariableDeclarationFragment();
    vdf.setName(ast.newSimpleName(name));
    vdf.setInitializer(initializer);
    VariableDeclarationStatement customVdf =
        ast.newVariableDeclarationStatement(vdf);
    customVdf.setType(type);
    return customVdf;
  }

  public final ReturnStatement newReturn(Expression expr) {
    ReturnStatement returnStatement = ast.newReturnStatement();
    returnStatement.setExpression(expr);
    return returnStatement;
  }

  public final NullLiteral newNullLiteral() {
    return ast.newNullLiteral();
  }

  public final ExpressionMethodReference newMethodReference() {
    return ast.newExpressionMethodReference();
  }


  public final TypeLiteral newPrimitiveTypeLiteral(PrimitiveType.Code type) {
    // For example PrimitiveType.INT gives `int.class`.
    TypeLiteral literal = ast.newTypeLiteral();
    literal.setType(ast.newPrimitiveType(type));
    return literal;
  }


  static boolean isFieldStepOf(Step step, Step receiver) {
    if (!(step instanceof FieldStep)) {
      return false;
    } else {
      FieldStep fieldStep = (FieldStep) step;
      // Receivers are compared by identity, not by equals.
      return fieldStep.getReceiver() == receiver;
    }
  }

  static boolean isFirstCallResult(Step l1, Step l2) {
    if (!(l1 instanceof ConstructorExpression)) {
      return false;
    } else {
      // Reading the first argument assumes the constructor has at least one; with none, get(0)
      // throws.
      ConstructorExpression lc = (ConstructorExpression) l1;

      return TypeTerms.isMemberClass(l1.getType())
          && !TypeTerms.isStaticMemberClass(l1.getType())
          && lc.getArguments().get(0) == l2;
    }
  }

  public static boolean isUsedAfterStep(Tir tir, Step userStep, Step usedStep) {

    // Primitive values cannot be changed by later steps, so they count as usable without scanning.
    if (TypeTerms.isPrimitive(usedStep.getType())) {
      return true;
    }

    // Steps are matched with indexOf, which uses equals, not identity.
    List<Step> steps = tir.getStepList().getSteps();
    int usedStepIndex = steps.indexOf(usedStep);

    // Throws when usedStep is missing, and also, at the end of the method, when userStep does not
    // come after usedStep.
    if (usedStepIndex < 0) {
      throw new RuntimeException(
          "usedStep must occur in the given test case");
    }

    // Scan forward from usedStep until userStep is reached or a barrier step stops the search.
    for (int i = usedStepIndex + 1; i < steps.size(); ++i) {
      Step step = steps.get(i);

      if (step == userStep) {
        return true;
      }

      // For steps [a, x, b] with usedStep a and userStep b, a side-effecting x makes the result
      // false; usedStep's own side effects are never checked, because the scan starts after it.
      if (step.hasSideEffects()) {
        return false;
      }
    }

    throw new RuntimeException("userStep must occur in the given test case");
  }

  private static boolean isReceiverOf(Step arg, ActStep l) {
    // Only instance method steps have a receiver, so static calls and constructors never match
    // here.
    return l instanceof InstanceMethodExpression && l.getReceiver() == arg;
  }

  /**
   * Names the role generatedFor plays in step: "thisObj" for a receiver, otherwise the declared
   * parameter name. It returns null for non-act steps and AssertInvoke. It
   * throws if step uses generatedFor in neither role.
   */
  public static String argumentName(Step generatedFor,
                                    Step step, Map<ActStep, List<String>> paramNames) {
    // Returns null for non-act steps and AssertInvoke; for other steps it throws unless
    // generatedFor is the receiver or an argument.
    if (step instanceof ActStep
        && !(step instanceof AssertInvoke)) {

      final ActStep l = (ActStep) step;

      if (isReceiverOf(generatedFor, l)) {
        return "thisObj";
      }

      for (int index = 0; index < l.getArguments().size(); ++index) {
        if (l.getArguments().get(index) != generatedFor) {
          continue;
        }

        // paramNames is a cache shared across calls; a null entry is stored too, so the lookup
        // runs at most once per step even when no names are available.
        if (!paramNames.containsKey(l)) {
          paramNames.put(l, MethodParameterNames.getParameterNames(l.getMethod().getExecutable()));
        }

        final List<String> paramName = paramNames.get(l);
        if (paramName == null) {
          // With no parameter names known, the argument at index 2 is named "param2".
          return "param" + index;
        }

        // If generatedFor fills several argument slots, the first slot's name is used.
        return paramName.get(index);
      }

      throw new RuntimeException(
          "A step used by an invoke should be either 'this' or a parameter");
    }

    return null;
  }

  /**
   * Gives the declared parameter class of the first argument slot holding generatedFor; receivers,
   * non-act steps, AssertInvoke and steps that do not use generatedFor give empty, without
   * throwing.
   */
  public static Optional<TypeDescriptor2> argumentType(Step generatedFor,
                                                       Step step) {

    if (!(step instanceof ActStep)) {
      return Optional.empty();
    }

    if (step instanceof AssertInvoke) {
      return Optional.empty();
    }

    final ActStep l = (ActStep) step;

    if (isReceiverOf(generatedFor, l)) {
      return Optional.empty();
    }

    final Class<?>[] parameterTypes = l.getMethod().getExecutable().getParameterTypes();

    for (int index = 0; index < l.getArguments().size(); ++index) {
      if (l.getArguments().get(index) != generatedFor) {
        continue;
      }

      return Optional.of(TypeDescriptor2.of(parameterTypes[index]));
    }

    return Optional.empty();
  }


  /**
   * True only when the first argument slot holding generatedFor has a parameter type that the
   * method's flags report as a type variable.
   */
  public static boolean isArgumentFlagged(Step generatedFor,
                                          Step stepUsing) {

    if (!(stepUsing instanceof ActStep)) {
      return false;
    }

    if (stepUsing instanceof AssertInvoke) {
      return false;
    }

    final ActStep l = (ActStep) stepUsing;
    final ArgumentFlags flags = l.getMethod();
    final List<Step> args = l.getArguments();

    for (int index = 0; index < args.size(); ++index) {
      if (args.get(index) == generatedFor) {
        return flags.isParameterTypeVariable(index);
      }
    }

    return false;
  }

  /**
   * Determine the name for the variable which will receive the result from a step
   * @param step the step
   * @return name of variable for the result
   */
  public static String resultVariableName(Step step) {
    if (step instanceof InstanceMethodExpression || step instanceof StaticMethodExpression) {
      // Getters
      final String methodName = ((ActStep) step).getMethod().getName();
      // "getFirstName" gives the result of lowerFirst on "FirstName"; "get" and "getaway" fail
      // these checks and become "getResult" and "getawayResult".
      if (methodName.startsWith("get")
          && methodName.length() >= 4
          && Character.isUpperCase(methodName.charAt(3))) {
        return StringHelper.lowerFirst(methodName.substring("get".length()));
      }
      return methodName + "Result";
    }
    // Constructors and other non-method steps get no name here.
    return null;
  }

  /**
   * Joins the two parts into a variable-like name; a Java keyword gets a "result" prefix.
   *
   * @param firstName  the first part of the name
   * @param secondName the second part of the name
   * @return a variable like name
   */
  private static String resultName(String firstName, String secondName) {
    // The keyword check runs on the name after acronym lowering, so the final joined name is what
    // is tested.
    String variable = StringHelper.lowerAcronymPrefix(firstName + secondName);
    if (JavaKeywords.isKeyword(variable)) {
      return "result" + StringHelper.upperFirst(variable);
    }
    return variable;
  }

  private static String nameToVariable(Name name, String result) {
    // A qualified name is reduced to its last segment: `java.util.List` becomes `List`.
    while (!name.isSimpleName()) {
      if (name.isQualifiedName()) {
        name = ((QualifiedName) name).getName();
      } else {
        throw new RuntimeException("Unexpected type name `" + name.toString() + "`");
      }
    }
    String typeName = ((SimpleName) name).getIdentifier();
    return resultName(typeName, result);
  }

  private static String typeToVariable(Type type, String result) {
    // Wrappers are peeled one per pass, and suffixes build up in that order: `List<String>[]`
    // drops the array with "Array", then the type arguments, and ends as `List` joined with
    // "Array".
    while (true) {
      if (type.isArrayType()) {
        ArrayType arrayType = (ArrayType) type;
        type = arrayType.getElementType();
        result = result + "Array";
      } else if (type.isParameterizedType()) {
        ParameterizedType parameterizedType =
            (ParameterizedType) type;
        type = parameterizedType.getType();
      } else if (type.isQualifiedType()) {
        QualifiedType qualifiedType =
            (QualifiedType) type;
        return nameToVariable(qualifiedType.getName(), result);
      } else if (type.isNameQualifiedType()) {
        NameQualifiedType nameQualifiedType =
            (NameQualifiedType) type;
        return nameToVariable(nameQualifiedType.getName(), result);
      } else if (type.isSimpleType()) {
        SimpleType simpleType = (SimpleType) type;
        return nameToVariable(simpleType.getName(), result);
      } else if (type.isPrimitiveType()) {
        // The primitive type's source text is used directly, for example `int`.
        return resultName(type.toString(), result);
      } else if (type.isWildcardType()) {
        WildcardType wildcardType = (WildcardType) type;
        // `? extends Number` continues with `Number` and adds "Wildcard"; an unbounded `?` ends as
        // "Object" plus any suffix gathered so far.
        type = wildcardType.getBound();
        if (type == null) {
          return resultName("Object", result);
        }
        result = result + "Wildcard";
      } else {
        throw new RuntimeException("Unexpected type `" + type.toString() + "`");
      }
    }
  }

  /**
   * Turns a type into a variable-like name string.
   */
  static String typeToName(Type type) {
    // The walk starts with an empty suffix, so a plain `Foo` is named from `Foo` alone.
    return typeToVariable(type, "");
  }

}
