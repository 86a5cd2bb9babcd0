/*
 * A method-stub action with no result node, printed as a doNothing call tagged with the start
 * index of its recorded invocation.
 */
package com.zalviren.cover.ris.stubbing.actions;

import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.trace.InstanceInvocation;

import javax.annotation.Nullable;

public final class DoNothingAction extends Requirement {

  public DoNothingAction(InstanceInvocation invocation,
                         Condition methodStub) {
    super(invocation, methodStub);
  }

  @Nullable
  @Override
  public final Node2 getResult() {
    // Null marks the action as void, as Requirement.getResult documents.
    return null;
  }

  @Override
  public final String toString() {
    return new StringBuilder()
        .append(".doNothing([idx ").append(invocation.getStart()).append("])")
        .toString();
  }
}
