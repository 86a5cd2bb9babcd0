package com.zalviren.tir.utils;

import com.zalviren.analysis.symbolic.constraints.tree.Node;
import com.zalviren.tree.visitor.NodeVisitor;
import com.zalviren.tir.expression.step.Step;

import java.util.ArrayList;
import java.util.List;

/** Indicates that an attribute matches any value or any non-null value. */
public class AnyValueMatcher implements Node {
  private boolean nullable;

  /**
   * Leaves nullable false, the same as anyNonNull().
   */
  public AnyValueMatcher() {}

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

  private AnyValueMatcher(final boolean nullable) {
    this.nullable = nullable;
  }

  /** Matches any value, but unlike 'any', excludes NULL. */
  public static AnyValueMatcher anyNonNull() {
    return new AnyValueMatcher(false);
  }

  /** Matches any value, including NULL (null object reference). */
  public static AnyValueMatcher any() {
    return new AnyValueMatcher(true);
  }

  /** Passes the nullable flag to the visitor. */
  @Override
  public <T, A> T accept(final NodeVisitor<T, A> visitor, final A arg) {
    // The visitor sees only the flag: true for any value, false for any non-null value.
    return visitor.visitBoolean(this.nullable, arg);
  }

  @Override
  public String toString() {
    if (this.nullable) {
      return "(any)";
    } else {
      return "(any non-null)";
    }
  }
}
