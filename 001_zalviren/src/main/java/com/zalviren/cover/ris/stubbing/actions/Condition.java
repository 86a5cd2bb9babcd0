package com.zalviren.cover.ris.stubbing.actions;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.trace.InstanceInvocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The stub of one method of a mock, holding the actions taken on its calls in
 * order.
 */
public class Condition {
  // The unique method signature associated with the condition
  public final MethodSignature method;

  // The mock that the condition applies to
  public final Rule mock;

  // The list of all the actions that should be taken in sequence
  private final List<Requirement> actions;

  /**
   * This constructor is package-private; Rule.stubFor creates at most one condition per method
   * signature.
   */
  Condition(Rule mock, MethodSignature method) {
    this.method = method;
    this.mock = mock;
    this.actions = new ArrayList<>();
  }

  /**
   * Appends an action of type 'doNothing' to the action list.
   */
  public final DoNothingAction doNothing(InstanceInvocation invocation) {
    DoNothingAction action = new DoNothingAction(invocation, this);
    // Actions keep their append order. Each call adds a new entry, even for an invocation that was
    // already added.
    actions.add(action);
    return action;
  }

  /**
   * Appends an action returning the given result to the action list.
   */
  public final Dependency2 thenReturn(InstanceInvocation invocation, Node2 result) {
    Dependency2 when = new Dependency2(invocation, this, result);
    actions.add(when);
    return when;
  }

  public final Trigger thenThrow(InstanceInvocation invocation, Node2 exception) {
    Trigger trigger = new Trigger(invocation, this, exception);
    actions.add(trigger);
    return trigger;
  }

  /**
   * Returns all the actions that are taken for this method, in order.
   */
  public final List<Requirement> getActions() {
    // This returns the live list; Requirement.finish removes entries from it directly.
    return actions;
  }

  /**
   * Remove this method stub from the mock.
   */
  public final void unregister() {
    // The mock must currently map this method to this exact instance. Only the map entry is
    // removed; the actions stay in this list.
    assert mock.getStubMap().get(method) == this : "Expected method to be listed in method mocks";
    mock.getStubMap().remove(method);
  }

  @Override
  public String toString() {
    StringBuilder buison = new StringBuilder();

    // construct the mocking & method stubbing statement
    buison.append(mock.getName());
    buison.append("': when(");
    buison.append(method.methodName);
    buison.append("())");

    // append the actions on top of it
    for (Requirement action : actions) {
      // Actions print in order after the when clause, e.g. ".doNothing([idx 3])".
      buison.append(action.toString());
    }
    return buison.toString();
  }
}
