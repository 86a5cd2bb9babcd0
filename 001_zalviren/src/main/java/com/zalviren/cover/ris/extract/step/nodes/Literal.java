package com.zalviren.cover.ris.extract.step.nodes;

import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.StepVisitor;

import javax.annotation.Nullable;

/** A constant value. */
public final class Literal extends Node2 {

  @Nullable
  public final Object value;

  public Literal(StepGraph container, @Nullable Object value) {
    super(container, null);
    this.value = value;
  }

  @Override
  public void accept(StepVisitor visitor) {
    visitor.visitNode(this);
    visitor.visitLiteral(this);
  }

  @Override
  public String toString() {
    return getName() + " = " + value;
  }
}
