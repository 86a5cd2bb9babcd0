/*
 * Inserts casts and retypes constructor calls in a test's TIR so that argument and receiver types
 * match the executables they are passed to. It works in three passes over the step list. First,
 * each Class.forName call whose first argument is an immediate value is wrapped in a cast to Class
 * of the named class. Next, every act step goes through rounds of type-parameter unification and
 * constructor-argument retyping until a round changes nothing, for at most 1000 rounds. Last,
 * receivers and arguments whose types do not fit are cast, and a test class is generated from the
 * result.
 */
package com.zalviren.cover.ris.arrange;

import com.zalviren.cover.commons.framework.Settings;
import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.ris.extract.TestDocument;
import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.Tir;
import com.zalviren.tir.TestTirBuilder;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.expression.CastExpression2;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.translator.TestClassGenerator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class ReflectiveCallFixer extends ArrangeBase {

  private static final Logger logger = LogSupport.getLogger(ReflectiveCallFixer.class);

  @Override
  public final void execute(TestDocument context) {
    Tir rewriter = context.tir;

    for (int index = 0; index < rewriter.getStepList().getSteps().size(); index++) {
      Step step = rewriter.getStepList().getSteps().get(index);

      if (step instanceof ActStep) {
        ActStep actStep = (ActStep) step;

        Environment environment = actStep.getEnvironment();
        if (environment.getOwnerType().getRawClass().equals(Class.class)
            && environment.getMethodName().equals("forName")) {

          List<Step> args = actStep.getArguments();
          assert !args.isEmpty() : "Expected non-empty arguments";

          Step arg = args.get(0);

          if (arg instanceof ImmediateExpression) {
            ImmediateExpression immediateExpression = (ImmediateExpression) arg;
            String qualifiedName = immediateExpression.getRawValue().toString();

            Bound rawType = rewriter.getTypeFactory().resolveClass(qualifiedName);
            // A name resolving to void gets no cast. Otherwise, for example, a primitive int
            // becomes Integer and the cast type is Class<Integer>.
            if (rawType.getRawClass() != void.class) {

              // Primitive types are replaced by their wrapper class.
              if (rawType.isPrimitive()) {
                Class<?> primitiveBound = rawType.getRawClass();
                Class<?> boxedClass = ReflectionUtils2.toWrapperClass(primitiveBound);
                rawType = Bound.of(boxedClass);
              }

              Bound returnType =
                  rewriter.getTypeFactory()
                      .forName(Class.class.getName(), Collections.singletonList(rawType));

              // Wrap the Class.forName call in a cast to the resolved Class type,
              // e.g. ((Class<A>) Class.forName("A"))
              TestTirBuilder builder =
                  TestTirBuilder.createAfter(rewriter.getTypeFactory(), rewriter, actStep);
              builder.cast(returnType.toTypeTerm(), actStep);
            }
          }
        }
      }
    }

    // The act steps are collected once, after the forName casts, so the rounds below work on this
    // fixed list.
    List<ActStep> activations =
        rewriter
            .getStepList()
            .getSteps()
            .stream()
            .filter(ActStep.class::isInstance)
            .map(ActStep.class::cast)
            .collect(Collectors.toList());

    // Every round calls both fixers on every step, because |= does not short-circuit. It stops
    // early once a round reports no change, and after 1000 rounds even if changes continue.
    int iterations = 1000;
    for (int i = 0; i < iterations; i++) {
      boolean changed = false;
      for (ActStep callStep : activations) {
        changed |= TypeParameterUnifier.unifyTypeParameters(callStep);
        changed |= fixCallArguments(rewriter, callStep);
      }
      if (!changed) {
        break;
      }
    }

    // Runs after the rounds, so the casts it adds follow the types the rounds settled on.
    fixAllCalls(rewriter);

    try {
      TestCase testCase = new TestCase(context.tir, null);
      TestClassGenerator.generate(Settings.JUnit4point7to12, testCase);
    } catch (Exception e) {
      // Failures while generating the test class are ignored.
    }
  }

  private static Bound resolveArgumentType(
      Type[] genericParameterTypes, ActStep callStep, Bound argType, int index) {
    // Only a parameterized receiver triggers resolution; for a null or non-parameterized receiver
    // the given bound is returned unchanged. Otherwise the executable's declared generic parameter
    // at that index, such as E for a receiver typed List<String>, is resolved against the
    // receiver's runtime type.
    if (callStep.getReceiver() != null && callStep.getReceiver().getType().isParameterized()) {
      Bound receiverType = callStep.getReceiver().getType().toRuntimeType();
      argType = receiverType.resolveType(Objects.requireNonNull(genericParameterTypes[index]));
    }
    return argType;
  }

  /**
   * Returns true only when some constructor argument was retyped. Parameters whose declared type
   * has no type variables are skipped.
   */
  private static boolean fixCallArguments(Tir rewriter, ActStep callStep) {
    boolean changed = false;
    Environment environment = callStep.getEnvironment();
    Bound[] argumentList = parameterBounds(callStep);

    Type[] genericParams =
        Objects.requireNonNull(environment.getExecutable().getGenericParameterTypes());
    List<Step> arguments = callStep.getArguments();

    // Bounds and arguments are paired by index, so the counts must match exactly.
    if (argumentList.length != callStep.getArguments().size()) {
      throw new InvalidTirException(rewriter, "Mismatch: number of arguments and formal parameters");
    }

    for (int i = 0; i < argumentList.length; i++) {
      Bound argType = argumentList[i];
      if (!TypeDescriptor2.ofType(genericParams[i]).getVariables().isEmpty()) {
        Bound formalParam = Objects.requireNonNull(argType);
        // If the step has a generic receiver type, resolve the formal parameter against the
        // receiver's type.
        formalParam = resolveArgumentType(genericParams, callStep, formalParam, i);

        Step argument = arguments.get(i);
        changed |= castSmartOfUpperBound(arguments, i, argument, formalParam);
      }
    }
    return changed;
  }

  private static boolean castSmartOfUpperBound(
      List<Step> arguments, int i, Step argument, Bound formalParam) {
    boolean modified = false;
    // parameter is the argument's own runtime type. formal is the resolved parameter type with its
    // parameterization erased.
    Bound parameter = argument.getType().toRuntimeType();
    Bound formal =
        // Erase any parameterization.
        Bound.of(formalParam.getRawClass());
    log1:
    {
      Object[] objects = {argument, parameter, formal};
    }
    // Acts only when the erased formal type is a strict subtype of the argument's type, that is,
    // when the argument is wider than the parameter. The constructor's environment is rebuilt on
    // the supertype of formal whose raw class is the argument's class, keeping the same executable
    // and bounds.
    if (!parameter.equals(formal) && formal.isSubtypeOf(parameter)) {
      // If the argument expression is a constructor call, change it to create the
      // formal parameter's supertype of the argument's class.
      if (argument instanceof ConstructorExpression) {
        ConstructorExpression expression = (ConstructorExpression) argument;
        Bound superType = formal.findSupertype(parameter.getRawClass());
        if (superType != null) {
          Environment environment = expression.getEnvironment();
          List<Bound> argList = environment.getBounds();
          Environment newType =
              Environment.create(
                  superType, environment.getExecutable(), argList.toArray(new Bound[0]));
          assert superType.equals(newType.getDefiningType())
              : String.format(
                  "Expected subtype.equals(newType.getReturnType()) but subtype = %s and newType.getReturnType() = %s",
                  superType.getRawClass().getName(), newType.getDefiningType().getRawClass().getName());
          expression.setFlags(ArgumentFlags.fromTypeToken(newType));
          // A change counts only when the rebuilt environment differs, so a round that yields the
          // same environment reports no change.
          if (!environment.equals(newType)) {
            modified = true;
          }
        }
      }
    }
    return modified;
  }

  /** The bounds of the parameters of the call's method. */
  private static Bound[] parameterBounds(ActStep callStep) {
    return Arrays.stream(callStep.getMethod().getParameterTypes())
        .map(TypeDescriptor2::toRuntimeType)
        .toArray(Bound[]::new);
  }

  /**
   * Iterates a snapshot, so cast steps created during the loop are not visited themselves.
   */
  private static void fixAllCalls(Tir rewriter) {
    List<Step> allSteps = new ArrayList<>(rewriter.getStepList().getSteps());
    for (Step step : allSteps) {
      // insertCast takes an ActStep, so an instance method call is also an ActStep and gets both
      // the receiver check and the argument check.
      if (step instanceof InstanceMethodExpression) {
        InstanceMethodExpression method = (InstanceMethodExpression) step;
        Bound returnType = method.getEnvironment().getDefiningType();
        // The receiver is cast to the declaring type when the receiver's static type is not a
        // subtype of it.
        if (!method.getReceiver().getType().toRuntimeType().isSubtypeOf(returnType)) {
          // Index -1 tells insertCast to cast the receiver instead of an argument.
          insertCast(rewriter, -1, method, returnType);
        }
      }
      if (step instanceof ActStep) {
        fixArgumentList(rewriter, (ActStep) step);
      }
    }
  }

  private static void fixArgumentList(Tir rewriter, ActStep methodCall) {
    Environment environment = methodCall.getEnvironment();
    Type[] genericParams =
        Objects.requireNonNull(environment.getExecutable().getGenericParameterTypes());
    Bound[] formalParams = parameterBounds(methodCall);
    List<Step> arguments = methodCall.getArguments();
    // Unlike fixCallArguments, no count check is done here. arguments must have at least as many
    // entries as there are formal parameters, or get throws.
    for (int argumentIndex = 0; argumentIndex < formalParams.length; argumentIndex++) {
      Bound formalParam = formalParams[argumentIndex];
      formalParam =
          resolveArgumentType(genericParams, methodCall, formalParam, argumentIndex);
      Bound argumentType = arguments.get(argumentIndex).getType().toRuntimeType();
      // Any argument that is not a subtype of its resolved formal type is cast to it; for example,
      // an Object argument to a String parameter becomes (String) x.
      if (!argumentType.isSubtypeOf(formalParam)) {
        insertCast(rewriter, argumentIndex, methodCall, formalParam);
      }
    }
  }

  private static void insertCast(
      Tir tir, int argumentIndex, ActStep methodCall, Bound castType) {

    List<Step> arguments = methodCall.getArguments();
    Step argument =
        (argumentIndex == -1) ? methodCall.getReceiver() : arguments.get(argumentIndex);
    // E.g. f(x) => f((T) x)
    TestTirBuilder builder =
        TestTirBuilder.createBefore(tir.getTypeFactory(), tir, methodCall);
    CastExpression2 cast = builder.cast(castType.toTypeTerm(), argument);
    String description =
        (argumentIndex == -1) ? "'this'" : String.format("%d-th", argumentIndex + 1);
    log2:
    {
      Object[] objects = {description, methodCall, argument.getType(), castType};
    }
    // The builder places the cast step before the call, and the call's receiver or argument slot
    // is then pointed at the cast instead of the original step.
    if (argumentIndex == -1) {
      methodCall.setReceiver(cast);
    } else {
      arguments.set(argumentIndex, cast);
    }
  }
}
