package com.zalviren.cover.ris.stubbing.actions;

import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.trace.InstanceInvocation;

import javax.annotation.Nullable;

public abstract class Requirement {

  public final InstanceInvocation invocation;

  public final Condition methodStub;

  public Requirement(
      InstanceInvocation invocation,
      Condition methodStub) {
    this.invocation = invocation;
    this.methodStub = methodStub;
  }

  /**
   * Returns the result node; if no node is returned then undefined/void.
   */
  @Nullable
  public Node2 getResult() {
    // The default has no result; Trigger and Dependency2 override this.
    return null;
  }

  /**
   * Remove this action from its method stub, and the stub from the mock once it
   * has no actions left.
   */
  public final void finish() {
    // This removes the action from the stub's live action list by equality.
    boolean found = methodStub.getActions().remove(this);
    assert found : "Expected this action to be removed";
    
    // Removing the last action also drops the stub from its mock, so a later stubFor creates a
    // fresh condition.
    if (methodStub.getActions().isEmpty()) {
      methodStub.unregister();
    }
  }
}
