package com.zalviren.cover.ris.extract.step.nodes;

import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.StepVisitor;
import com.zalviren.cover.ris.trace.ClassValue;

/** A class literal. */
public final class Argument extends Node2 {

  public final ClassValue value;

  public Argument(StepGraph container, ClassValue value) {
    super(container, value);
    this.value = value;
  }

  @Override
  public void accept(StepVisitor visitor) {
    visitor.visitNode(this);
    visitor.visitArgument(this);
  }

  @Override
  public String toString() {
    return getName() + " = " + value.name + ".class";
  }
}
