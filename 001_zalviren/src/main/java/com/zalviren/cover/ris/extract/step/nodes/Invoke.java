package com.zalviren.cover.ris.extract.step.nodes;

import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.StepVisitor;
import com.zalviren.cover.ris.trace.FieldAssignment;

import javax.annotation.Nullable;

/** A recorded write of a field, replayed with its value. */
public final class Invoke extends Operation<FieldAssignment> {

  public Node2 value;

  public Invoke(StepGraph container, FieldAssignment assignment, @Nullable Node2 target, Node2 value) {
    super(container, assignment, null, target);
    this.value = value;
  }

  @Override
  public void accept(StepVisitor visitor) {
    visitor.visitNode(this);
    visitor.visitInvoke(this);
  }

  @Override
  public String toString() {
    return (target == null ? event.field.getSimpleClassName() + "." : receiver()) + event.field.getFieldName()
        + " = " + value.getName() + " [idx " + event.getStart() + "]";
  }
}
