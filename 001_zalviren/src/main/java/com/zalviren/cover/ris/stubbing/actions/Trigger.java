package com.zalviren.cover.ris.stubbing.actions;

import com.zalviren.cover.ris.extract.step.nodes.Assignment2;
import com.zalviren.cover.ris.extract.step.nodes.Call;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.trace.InstanceInvocation;

/**
 * A .thenThrow() action of a method stub, whose result is the node of the
 * exception to throw.
 */
public class Trigger extends Requirement {

  private Node2 exceptionStep;

  /**
   * This constructor is package-private; Condition.thenThrow creates the trigger and appends it in
   * order.
   */
  Trigger(InstanceInvocation invocation, Condition methodStub, Node2 exceptionStep) {
    super(invocation, methodStub);
    // Accepts an assignment node, a call or a mock. Any other node fails only when assertions are
    // enabled.
    if (exceptionStep instanceof Assignment2 ||
        exceptionStep instanceof Call ||
        exceptionStep instanceof Rule) {
      // OK, the exception is undefined, built from ctor and method calls or mocked
    } else {
      assert false : "Exceptions must be undefined or built with method/ctor invocations or mocked";
    }
    this.exceptionStep = exceptionStep;
  }

  /**
   * Replaces the exception node; it must be a call or a mock.
   */
  public final void setException(Node2 exceptionStep) {
    // This is stricter than the constructor: an assignment node is no longer accepted here.
    assert exceptionStep instanceof Call ||
           exceptionStep instanceof Rule : "Exceptions must be built with method/ctor invocations or mocked";
    this.exceptionStep = exceptionStep;
  }

  @Override
  public Node2 getResult() {
    return exceptionStep;
  }

  @Override
  public String toString() {
    return new StringBuilder()
        .append(".thenThrow(").append(exceptionStep.getName())
        .append(" [idx ").append(invocation.getStart()).append("])")
        .toString();
  }
}
