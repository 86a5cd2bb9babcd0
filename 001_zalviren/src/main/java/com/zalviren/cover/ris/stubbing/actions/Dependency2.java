package com.zalviren.cover.ris.stubbing.actions;

import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.trace.InstanceInvocation;

/** A .thenReturn() action of a method stub, whose result is the node of the returned value. */
public final class Dependency2 extends Requirement {

  public Node2 node;

  Dependency2(InstanceInvocation invocation, Condition methodStub, Node2 node) {
    super(invocation, methodStub);
    this.node = node;
  }

  @Override
  public Node2 getResult() {
    return node;
  }

  @Override
  public String toString() {
    return ".thenReturn(" + node.getName() + " [idx " + invocation.getStart() + "])";
  }
}
