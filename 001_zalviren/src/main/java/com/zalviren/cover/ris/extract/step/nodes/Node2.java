package com.zalviren.cover.ris.extract.step.nodes;

import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.StepVisitor;
import com.zalviren.cover.ris.trace.Tag;

import javax.annotation.Nullable;

/** A node of a step graph: a value of the test, built from its operands. */
public abstract class Node2 {

  /** The graph this node belongs to. */
  public final StepGraph container;

  /** The recorded value this node stands for, if any. */
  @Nullable
  public final Tag tag;

  public final Node2[] operands;

  private final int index;

  protected Node2(StepGraph container, @Nullable Tag tag, Node2... operands) {
    this.container = container;
    this.tag = tag;
    this.operands = operands;
    this.index = container.nextNodeIndex();
  }

  /** Reports this node to the visitor: first as any node, then as its own kind. */
  public abstract void accept(StepVisitor visitor);

  /** The variable name of this node in the test. */
  public String getName() {
    String kind = getClass().getSimpleName();
    return Character.toLowerCase(kind.charAt(0)) + kind.substring(1) + index;
  }

  /** The name of this node with its kind and recorded value. */
  public String getLabel() {
    return getName() + " [" + (tag == null ? "n/a" : tag.describe()) + "]";
  }

  static String names(Node2[] nodes) {
    StringBuilder builder = new StringBuilder();
    for (Node2 node : nodes) {
      builder.append(builder.length() == 0 ? "" : ", ").append(node == null ? "null" : node.getName());
    }
    return builder.toString();
  }

  @Override
  public String toString() {
    return getLabel();
  }
}
