package com.zalviren.translator;

import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The uses of one step, together with the section the step belongs to.
 */
public final class StepGroup {
  /**
   * The section of the grouped step itself, taken from the first group. merge never changes it.
   */
  private final SectionPlanner.Section section;
  private final List<ArgumentInfo> steps;

  /**
   * section belongs to the grouped step, and child to the step that uses it. Every group starts
   * with exactly one use.
   */
  public StepGroup(
          SectionPlanner.Section section, Step step, SectionPlanner.Section child,
          String name, @Nullable TypeDescriptor2 constructedType,
          boolean isFlagged, boolean isUsedAfter, boolean isTrailingVoid) {
    this.section = section;
    // The list is never empty, and getSteps exposes it without copying.
    this.steps = new ArrayList<>();
    final ArgumentInfo info =
            new ArgumentInfo(step, child, name, constructedType, isFlagged, isUsedAfter, isTrailingVoid);
    this.steps.add(info);
  }

  /**
   * Adds the uses recorded in another group to this one.
   */
  public final void merge(StepGroup group) {
    // The other group's section is ignored. Callers merge only groups for the same step.
    this.steps.addAll(group.steps);
  }

  /**
   * Obtain the only mapped step inside this group, or NULL if more than one exist.
   */
  public final Step getStep() {
    return steps.size() == 1 ? steps.get(0).getExpression() : null;
  }

  /**
   * If only one flagged step is inside this group, return that. Otherwise, return NULL.
   */
  public final Step getFlaggedStep() {
    // Returns null when there are several uses, or when the step is not used after the single use.
    return steps.size() == 1 ? (steps.get(0).isUsedAfter() ? steps.get(0).getExpression() : null)
        : null;
  }

  /**
   * Get the grouped expressions in this group.
   */
  public final List<ArgumentInfo> getSteps() {
    return steps;
  }

  public final SectionPlanner.Section getSection() {
    return section;
  }

  public final boolean isSolo() {
    // True only for a single use that is varargs and that the step is used after.
    return steps.size() == 1
        && steps.get(0).isVarargs()
        && steps.get(0).isUsedAfter();
  }
}
