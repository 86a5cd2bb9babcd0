/*
 * The root action of a test: it holds the starting TIR and, when planned, returns that TIR
 * unchanged with no follow-up actions.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.fuzztest.engine.Action;
import com.zalviren.fuzztest.engine.Plan;
import com.zalviren.tir.Tir;
import com.zalviren.tir.types.loading.ClassLoaderProvider;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

/**
 * An InitialAction is used for the initial tir.
 */
public final class InitialAction extends Action {
  public InitialAction(ClassLoaderProvider clp, Tir tir, int testIndex) {
    // Parent index 0, sequence -1 and no parent action mark the root; it starts with its own empty
    // budgets map.
    super(clp, tir, testIndex, 0, -1, null, 2, 1000, 0, new LinkedHashMap<>());
  }

  @Override
  public final Plan createPlan(int numMutations) {
    // Passes the held TIR itself, not a deep copy, together with an empty action list.
    return new Plan(tir, Collections.emptyList());
  }

  @Override
  public final String toString() {
    return "InitialAction " + testIndex + ": " + tir.getStepList().getSteps().stream().map(Object::toString).collect(Collectors.joining("; "));
  }
}
