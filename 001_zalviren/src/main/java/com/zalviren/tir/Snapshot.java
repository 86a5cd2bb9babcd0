package com.zalviren.tir;

import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The steps of a TIR split at its act steps: each {@link Act} holds the steps up to and including
 * its act step; the steps after the last act step (the checks of the resulting state) belong to the
 * last act and make up the snapshot's assertion part.
 */
public final class Snapshot {
  private final List<Act> acts;
  private final List<Step> assertions;

  private Snapshot(List<Act> acts, List<Step> assertions) {
    this.acts = acts;
    this.assertions = assertions;
  }

  public static Snapshot of(StepContainer steps, List<ActStep> actSteps) {
    List<Act> acts = new ArrayList<>();
    List<Step> body = new ArrayList<>();
    List<Step> all = steps.getSteps();
    int last = actSteps.isEmpty() ? -1 : all.indexOf(actSteps.get(actSteps.size() - 1));
    for (int i = 0; i < all.size(); i++) {
      Step step = all.get(i);
      body.add(step);
      if (step instanceof ActStep && actSteps.contains(step) && i < last) {
        acts.add(new Act((ActStep) step, body));
        body = new ArrayList<>();
      }
    }
    List<Step> assertions = last < 0 ? Collections.emptyList() : all.subList(last + 1, all.size());
    if (last >= 0) {
      acts.add(new Act((ActStep) all.get(last), body));
    }
    return new Snapshot(acts, new ArrayList<>(assertions));
  }

  public List<Act> getActs() {
    return acts;
  }

  /** Whether the step comes after the last act step. */
  public boolean containsStep(Step step) {
    return assertions.contains(step);
  }

  /**
   * The section of the step: the act steps are the act, the steps after the last act step are the
   * assertions and the other steps of an act's block arrange it. Empty for a step not in the TIR.
   */
  public Optional<TestSection> sectionOf(Step step) {
    if (isActResult(step)) {
      return Optional.of(new TestSection(TestSection.Kind.ACT));
    }
    if (assertions.contains(step)) {
      return Optional.of(new TestSection(TestSection.Kind.ASSERT));
    }
    for (Act act : acts) {
      if (act.getBody().getSteps().contains(step)) {
        return Optional.of(new TestSection(TestSection.Kind.ARRANGE));
      }
    }
    return Optional.empty();
  }

  /** Whether a step of the snapshot belongs to a section of the given kind. */
  public boolean contains(TestSection.Kind kind) {
    switch (kind) {
      case ACT:
        return !acts.isEmpty();
      case ASSERT:
        return !assertions.isEmpty();
      default:
        return acts.stream().anyMatch(act -> act.getBody().size() > 1);
    }
  }

  /** Whether the step is an act step, whose value is the result of the method under test. */
  public boolean isActResult(Step step) {
    return acts.stream().anyMatch(act -> act.getActStep() == step);
  }
}
