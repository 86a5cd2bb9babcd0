package com.zalviren.cover.ris.extract.step.nodes;

import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.StepVisitor;
import com.zalviren.cover.ris.trace.Tag;

/** A recorded value that no step of the graph builds yet. */
public final class Assignment2 extends Node2 {

  public Assignment2(StepGraph container, Tag tag) {
    super(container, tag);
  }

  @Override
  public void accept(StepVisitor visitor) {
    visitor.visitNode(this);
    visitor.visitAssignment(this);
  }
}
