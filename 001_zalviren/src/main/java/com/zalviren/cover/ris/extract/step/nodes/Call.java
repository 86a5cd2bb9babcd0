package com.zalviren.cover.ris.extract.step.nodes;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.StepVisitor;
import com.zalviren.cover.ris.trace.Invocation2;

import javax.annotation.Nullable;

/** A call of a method or constructor, with its arguments as operands. */
public final class Call extends Operation<Invocation2> {

  public final MethodSignature method;

  public Call(StepGraph container, MethodSignature method, Invocation2 invocation, @Nullable Node2 target,
              Node2... operands) {
    super(container, invocation, invocation.getResult(), target, operands);
    this.method = method;
  }

  @Override
  public void accept(StepVisitor visitor) {
    visitor.visitNode(this);
    visitor.visitCall(this);
  }

  @Override
  public String toString() {
    return getName() + " = " + receiver() + method.methodName + "(" + names(operands) + ") [idx "
        + event.getStart() + "]";
  }
}
