/*
 * A method rule for indexOf(Object) and lastIndexOf(Object) on types assignable to List, sharing a
 * class with static helpers that build a reference graph between steps. matches filters calls by
 * receiver class and descriptor. evaluate passes the first input's provenance through as the
 * result. apply asks the ArrayConstraints of a constraint set to summarise the second argument
 * entry. visitAll feeds each step to ReferenceVisitors with an EdgeRecorder that fills forward and
 * backward edge maps, and transitiveClosure then spreads per-node sets along such edges until no
 * set grows.
 */
package com.zalviren.tir.utils;

import com.zalviren.analysis.symbolic.constraints.provenance.Provenance;
import com.zalviren.analysis.constraints.reflect.ArrayConstraints;
import com.zalviren.analysis.constraints.reflect.ConstraintSet;
import com.zalviren.symbolic.rules.MethodRule;
import com.zalviren.symbolic.rules.ValueRule;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.tir.expression.step.Step;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Rule for {@code List.indexOf} and {@code List.lastIndexOf}, plus helpers for the
 * reference graph between steps.
 */
public class ListIndexOfHandler implements MethodRule {

  private final ClassLoader classLoader;
  /**
   * Adds v to the set under k, creating an insertion-ordered set on first use, so repeated edges
   * collapse and edge order follows visit order.
   */
  private static void addEdge(
      final Step k,
      final Step v,
      final Map<Step, Set<Step>> map) {
    if (!map.containsKey(k)) {

      map.put(k, new LinkedHashSet<>());
    }

    final Set<Step> values = map.get(k);
    values.add(v);
  }

  /** Traverses all steps in tir, registering edges in the provided maps. */
  public static void visitAll(
      final Collection<Step> tir,
      @Nullable final Map<Step, Set<Step>> forward,
      @Nullable final Map<Step, Set<Step>> backward) {
    // One recorder serves all steps; passing null for a map skips recording that direction.
    final EdgeRecorder recorder = new EdgeRecorder(forward, backward);

    for (Step step : tir) {
      ReferenceVisitors.accept(step, recorder);
    }
  }

  /** Computes the transitive closure of a graph. */
  public static Map<Step, Set<Step>> transitiveClosure(
      final Map<Step, Set<Step>> links,
      final Map<Step, Set<Step>> edges) {

    // Each node's set is copied, so growing it never alters the caller's links map; every edge
    // target must already be a key of links, because its set is looked up in this closure.
    final Map<Step, Set<Step>> closure = new LinkedHashMap<>();

    // initialise the closure
    for (Map.Entry<Step, Set<Step>> link : links.entrySet()) {
      closure.put(
          link.getKey(),
          new LinkedHashSet<>(link.getValue()));
    }

    // traverse selected nodes, re-selecting any node whose set grew
    final Set<Step> selection = new LinkedHashSet<>(closure.keySet());
    // Worklist loop: along each edge from current to alias, alias absorbs current's set and is
    // queued again only if it grew, so the loop ends once every set is stable. Example: links
    // {A:{a}, B:{b}, C:{}} with edges A to B and B to C end as A {a}, B {a,b}, C {a,b}.
    while (!selection.isEmpty()) {
      final Step current = selection.iterator().next();
      selection.remove(current);

      // nodes without outgoing edges propagate nothing
      if (edges.get(current) == null) {
        continue;
      }

      final Set<Step> aliasesFromCurrent = closure.get(current);
      for (Step alias : edges.get(current)) {
        final Set<Step> aliasesFromAlias = closure.get(alias);

        final int initialSize = aliasesFromAlias.size();
        aliasesFromAlias.addAll(aliasesFromCurrent);

        if (initialSize < aliasesFromAlias.size()) {
          selection.add(alias);
        }
      }
    }

    return closure;
  }

  /**
   * Turns ReferenceVisitors' parent-child callbacks into edges: forward maps parent to child,
   * backward maps child to parent.
   */
  static final class EdgeRecorder extends ReferenceVisitors.AbstractVisitor {

    /** Edges from keys to values. */
    private Map<Step, Set<Step>> forward;

    /** Edges from values to keys. */
    private Map<Step, Set<Step>> backward;

    EdgeRecorder(
        @Nullable final Map<Step, Set<Step>> forward,
        @Nullable final Map<Step, Set<Step>> backward) {
      this.forward = forward;
      this.backward = backward;
    }

    @Override
    public final void visitPair(final Step key, final Step val) {

      if (forward != null) {
        addEdge(key, val, forward);
      }

      if (backward != null) {
        addEdge(val, key, backward);
      }
    }
  }

  public ListIndexOfHandler(final ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  @Override
  public boolean matches(final MethodSignature sig) {
    if (!ValueRule.isAssignable(classLoader, List.class, sig.className)) {
      return false;
    }

    // Only the descriptor suffix is checked, so any List-assignable class qualifies, but only the
    // Object-typed overloads returning int match.
    if (!sig.toSignatureString().endsWith(".indexOf:(Ljava/lang/Object;)I")
      && !sig.toSignatureString().endsWith(".lastIndexOf:(Ljava/lang/Object;)I")) {
      return false;
    }

    return true;
  }

  @Override
  public Provenance evaluate(final List<? extends Provenance> inputs) {
    // The result's provenance is the first input's, unchanged.
    return inputs.get(0);
  }

  @Override
  public void apply(
      final ConstraintSet constraints,
      final MethodSignature sig,
      final List<? extends Provenance> args) {
    // The second entry of args is summarised; the value summaryOf returns is not kept here.
    final Provenance target = args.get(1);

    constraints.getConstraint(ArrayConstraints.class).summaryOf(target);
  }
}
