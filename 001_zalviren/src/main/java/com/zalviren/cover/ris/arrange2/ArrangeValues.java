package com.zalviren.cover.ris.arrange2;

import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.stubbing.actions.Condition;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.Environment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The types ArrangeBuilder settles for a step graph, which the TIR writer reads: the environment of
 * each call and of each stubbed method, and the bound of each node.
 */
public final class ArrangeValues {
  final Map<Call, Environment> calls = new LinkedHashMap<>();

  final Map<Node2, Bound> bounds = new LinkedHashMap<>();

  final Map<Condition, Environment> conditionEnvironments = new LinkedHashMap<>();
}
