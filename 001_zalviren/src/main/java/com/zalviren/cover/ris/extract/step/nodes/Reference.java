package com.zalviren.cover.ris.extract.step.nodes;

import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.StepVisitor;
import com.zalviren.cover.ris.trace.Bean;

/** A Spring bean, with the beans it depends on as operands. */
public final class Reference extends Node2 {

  public final Bean attribute;

  public Reference(StepGraph container, Bean attribute, Node2... dependencies) {
    super(container, attribute.bean, dependencies);
    this.attribute = attribute;
  }

  @Override
  public void accept(StepVisitor visitor) {
    visitor.visitNode(this);
    visitor.visitReference(this);
  }

  @Override
  public String toString() {
    return getName() + " = bean '" + attribute.name + "' (" + names(operands) + ")";
  }
}
