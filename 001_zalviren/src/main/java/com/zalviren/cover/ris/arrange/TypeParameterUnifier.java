/*
 * Infers the type arguments of a generic method call from the types of the call's actual
 * arguments. unifyTypeParameters turns each argument into a runtime Bound, using null for null
 * literals. unifyArguments then requires each non-null Bound to be a subtype of the declared
 * generic parameter, unifies those constraints and reads back one substitution per type variable.
 * If the rebuilt Environment differs from the current one, the step's flags are replaced and the
 * method returns true. Any unification failure keeps the existing bounds, so nothing changes.
 */
package com.zalviren.cover.ris.arrange;

import com.zalviren.cover.logging.LogSupport;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;
import com.zalviren.tir.unification.Constraint;
import com.zalviren.tir.unification.Unifier;
import com.zalviren.tir.types.term.ArgumentFlags;
import com.zalviren.tir.types.unification.terms.BindingException;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.tir.types.unification.terms.TypeException;
import com.zalviren.util.TypeHelper;

import java.lang.reflect.Executable;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;

/**
 * Unify the type parameters of a method call.
 *
 */
public class TypeParameterUnifier {

  private static final Logger LOG = LogSupport.getLogger(TypeParameterUnifier.class);

  private TypeParameterUnifier() {}

  /**
   * Returns true only when unification produced an Environment different from the step's current
   * one.
   */
  public static boolean unifyTypeParameters(ActStep step) {
    boolean changed = false;
    Environment environment = step.getEnvironment();
    TypeVariable<?>[] existingTypeParameters =
        environment.getExecutable().getTypeParameters();
    // A non-generic executable is left untouched and reports no change.
    if (existingTypeParameters.length != 0) {
      List<? extends Step> steps = step.getArguments();
      Bound[] arguments = new Bound[steps.size()];
      Bound[] updatedTypeVariables;
      for (int i = 0; i < steps.size(); i++) {
        Step argument = steps.get(i);
        // Uses the argument's runtime type, so the inferred parameters follow the argument
        // expressions and not the declared parameter types.
        Bound type = argument.getType().toRuntimeType();
        // a null literal is left out of unification
        if (argument instanceof ImmediateExpression && ((ImmediateExpression) argument).isNull()) {
          type = null;
        }
        // arguments[i] lines up with parameter i of the executable, which unifyArguments relies
        // on.
        arguments[i] = type;
      }
      updatedTypeVariables = unifyArguments(environment, arguments);
      Environment newEnvironment =
          Environment.create(environment.getDefiningType(), environment.getExecutable(), updatedTypeVariables);
      // Equality decides whether the flags are rewritten, so a unification that reproduces the
      // same bounds is a no-op.
      if (!environment.equals(newEnvironment)) {
        changed = true;
        step.setFlags(ArgumentFlags.fromTypeToken(newEnvironment));
      }
    }
    return changed;
  }

  /**
   * Returns one Bound per type variable, in getTypeParameters order, which must match the order of
   * environment.getBounds().
   */
  private static Bound[] unifyArguments(Environment environment, Bound[] arguments) {
    Executable method = environment.getExecutable();
    TypeVariable<?>[] typeVariables = method.getTypeParameters();
    List<Bound> existingTypeParameters = environment.getBounds();

    assert typeVariables.length == existingTypeParameters.size()
        : String.format(
            "Expected matching number but typeVariables.length = %d and existingTypeParameters.size() = %d",
            typeVariables.length, existingTypeParameters.size());

    Type[] parameters = method.getGenericParameterTypes();
    assert arguments.length == parameters.length : "number of argument and parameters should match";

    List<Constraint> constraints = new ArrayList<>();
    for (int i = 0; i < arguments.length; i++) {
      // Null arguments are skipped
      if (arguments[i] != null) {
        try {
          TypeDescriptor2 typeDescriptor = arguments[i].toTypeTerm();
          // For example, if argument i has type String and the parameter is T, this adds the
          // constraint String <: T.
          constraints.add(Constraint.forTerm(typeDescriptor).isSubtypeOf(TypeDescriptor2.fromType(parameters[i])));
        } catch (TypeException e) {
          // an argument whose type cannot be described adds no constraint
        }
      }
    }
    Unifier unifier = null;
    try {
      unifier = Unifier.unify(constraints);
      // Leftover constraints discard the whole result, even when some variables were solved.
      if (!unifier.unhandledConstraints.isEmpty()) {
        LOG.debug(
            new StringBuilder(
                    "Some type constraints on parameters could not be handled by unification. "
                        + "Type parameters will not be updated. Unification result: ")
                .append(unifier)
                .toString());
        // Returns a copy of the current bounds, so the caller sees an unchanged Environment.
        return existingTypeParameters.stream().toArray(size -> new Bound[size]);
      }
    } catch (Unifier.UnificationException
        | Unifier.IntractableException
        | BindingException
        | Unifier.DepthExceededException e) {
      e.getMessage();
      return existingTypeParameters.stream().toArray(size -> new Bound[size]);
    }
    Bound[] updatedTypeParameters = new Bound[typeVariables.length];

    for (int i = 0; i < typeVariables.length; i++) {
      TypeVariable<?> typeVariable = typeVariables[i];
      // A fresh visited set is passed for each variable, so each lookup starts clean.
      Bound unifiedType = unifier.getSubstitution().lookup(typeVariable, new HashSet<>());
      // A type variable with no substitution keeps its previous bound; otherwise the substitution
      // goes through TypeHelper.boxType.
      updatedTypeParameters[i] =
          unifiedType == null ? existingTypeParameters.get(i) : TypeHelper.boxType(unifiedType);
    }
    return updatedTypeParameters;
  }
}
