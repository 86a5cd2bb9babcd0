/*
 * Gathers the declared exception types of the executables invoked by act and verify steps into an
 * insertion-ordered set, which drops duplicates. It then reduces them with
 * ReflectionUtils2.getLeafTypes and sorts the result by canonical name, so the output order does
 * not depend on step order.
 */
package com.zalviren.translator;

import com.zalviren.cover.commons.reflect.ReflectionUtils2;
import com.zalviren.tir.expression.StaticMethodExpression;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.step.VerifyStep;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Collects the exception types that the steps of a test may throw.
 */
public class OverloadKey {

  /**
   * Collect and de-duplicate all types referenced as thrown exceptions. The returned types are
   * sorted by canonical name.
   */
  public static List<Class<?>> collectThrownTypes(List<Step> steps) {
    Set<Class<?>> thrownTypes = new LinkedHashSet<>();

    for (Step step : steps) {
      if (step instanceof ActStep) {
        ActStep act = (ActStep) step;
        // Static method acts whose isClassForName returns true contribute no exception types;
        // every other act adds all exceptions its executable declares.
        boolean isClassForName = false;
        if (act instanceof StaticMethodExpression) {
          StaticMethodExpression staticMethod = (StaticMethodExpression) act;
          isClassForName = staticMethod.isClassForName();
        }
        List<Class<?>> methodThrownTypes =
            (isClassForName
                ? Collections.emptyList()
                : Arrays.asList(act.getInvocation().getExecutable().getExceptionTypes()));
        thrownTypes.addAll(methodThrownTypes);
      }

      // Checked separately rather than with else, so a step that is both an ActStep and a
      // VerifyStep contributes through both branches.
      if (step instanceof VerifyStep) {
        VerifyStep verify = (VerifyStep) step;
        List<Class<?>> methodThrownTypes =
            Arrays.asList(verify.getInvocation().getExecutable().getExceptionTypes());
        thrownTypes.addAll(methodThrownTypes);
      }
    }

    return ReflectionUtils2.getLeafTypes(thrownTypes).stream()
        .sorted(Comparator.comparing(Class::getCanonicalName))
        .collect(Collectors.toList());
  }
}
