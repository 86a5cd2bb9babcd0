package com.zalviren.cover.ris.extract.step.nodes;

import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.StepVisitor;
import com.zalviren.cover.ris.trace.ArrayValue;

/** A new array, with its elements as operands. */
public final class Declaration extends Node2 {

  public final ArrayValue array;

  public Declaration(StepGraph container, ArrayValue array, Node2... elements) {
    super(container, array, elements);
    this.array = array;
  }

  @Override
  public void accept(StepVisitor visitor) {
    visitor.visitNode(this);
    visitor.visitDeclaration(this);
  }

  @Override
  public String toString() {
    return getName() + " = {" + names(operands) + "}";
  }
}
