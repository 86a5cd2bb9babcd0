package com.zalviren.tir.utils;

import com.zalviren.tir.steps.base.Step;

import java.util.ArrayList;
import java.util.List;

/** Collects the steps that a step refers to. */
public class AnyValueMatcher {

  /**
   * Collects only the references held directly by node, in visit order, keeping duplicates.
   */
  public static List<Step> collectChildren(final Step node) {
    final List<Step> accumulator = new ArrayList<>();
    ReferenceVisitors.accept(node, (parent, child) -> {
      accumulator.add(child);
      return null;
    });
    return accumulator;
  }
}
