package com.zalviren.tir;

import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;

import java.util.List;

/** One act of a {@link Snapshot}: its act step and the block of steps that belong to it. */
public final class Act {
  private final ActStep actStep;
  private final StepBlock body;

  Act(ActStep actStep, List<Step> body) {
    this.actStep = actStep;
    this.body = new StepBlock(body);
  }

  public ActStep getActStep() {
    return actStep;
  }

  public StepBlock getBody() {
    return body;
  }

  /** Whether the act's block holds an assertion step (a check made before the last act). */
  public boolean isRelevant() {
    return body.getSteps().stream().anyMatch(step -> step.getKind().isAssert());
  }
}
