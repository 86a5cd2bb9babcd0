package com.zalviren.tir.executor;

import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.mocking.InvocationHelper;

/** Test helper: a TIR's steps run by the statement executor, as TirExecutor runs them. */
public final class StepRun {
  private StepRun() {}

  public static ExecutionResult run(Tir tir, InvocationHelper helper) {
    ExecutionState state = new ExecutionState(tir, helper, false);
    state.classLoader = tir.getTypeFactory().getClassLoader();
    StatementExecutor executor = new StatementExecutor(state);
    for (Step step : tir.getStepList()) {
      step.accept(executor);
      if (!state.succeeded) {
        break;
      }
    }
    return state.toResult();
  }
}
