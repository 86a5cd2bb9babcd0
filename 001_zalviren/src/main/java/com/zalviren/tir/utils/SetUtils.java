package com.zalviren.tir.utils;

import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.step.FieldStep;
import com.zalviren.tir.expression.step.Step;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class SetUtils {
  /** Finds all TIR steps that match the needle to the haystack. */
  public static Set<Step> findMatchingNodes(final Step needle, final Tir haystack) {
    // LinkedHashSet keeps matches in step-list order and collapses duplicate matches. A step
    // matches when the needle is one of its operands.
    final Set<Step> matchingSteps = new LinkedHashSet<>();
    for (Step step : haystack.getStepList()) {
      if (Arrays.asList(step.children()).contains(needle)) {
        matchingSteps.add(step);
      }
    }

    return matchingSteps;
  }

  /** Finds all field steps whose instance is the needle itself. */
  public static Set<Step> findFieldsOf(final Step needle, final Tir haystack) {

    final Set<Step> fields = new LinkedHashSet<>();
    for (Step step : haystack.getStepList()) {

      if (step instanceof FieldStep) {
        final FieldStep field = (FieldStep) step;
        // Compares by identity, not equals, so only the very step passed as needle counts as the
        // owning instance.
        if (field.getInstance() == needle) {
          fields.add(step);
        }
      }
    }

    return fields;
  }
}
