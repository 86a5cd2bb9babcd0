package com.zalviren.cover.ris.extract.step.nodes;

import com.zalviren.cover.commons.reflect.FieldReference;
import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.StepVisitor;
import com.zalviren.cover.ris.trace.Tag;

/** A value read from a field. */
public final class Variable extends Node2 {

  public final FieldReference field;

  public Variable(StepGraph container, Tag tag, FieldReference field) {
    super(container, tag);
    this.field = field;
  }

  @Override
  public void accept(StepVisitor visitor) {
    visitor.visitNode(this);
    visitor.visitVariable(this);
  }

  @Override
  public String toString() {
    return getName() + " = " + field.getSimpleClassName() + "." + field.getFieldName();
  }
}
