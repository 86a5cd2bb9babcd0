package com.zalviren.cover.ris.extract.step.nodes;

import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.StepVisitor;
import com.zalviren.cover.ris.trace.Tag;

/** An element read from an array: first is the array, second the index (the TIR writes an array load). */
public final class Alternation extends Node2 {

  public Node2 first;

  public Node2 second;

  public Alternation(StepGraph container, Node2 first, Node2 second, Tag tag) {
    super(container, tag, first, second);
    this.first = first;
    this.second = second;
  }

  @Override
  public void accept(StepVisitor visitor) {
    visitor.visitNode(this);
    visitor.visitAlternation(this);
  }

  @Override
  public String toString() {
    return getName() + " = " + first.getName() + " | " + second.getName();
  }
}
