package com.zalviren.cover.ris.extract.step.nodes;

import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.trace.Event;
import com.zalviren.cover.ris.trace.Tag;

import javax.annotation.Nullable;

/** A node that replays a recorded event on its target; the graph orders operations by event. */
public abstract class Operation<E extends Event> extends Node2 {

  public final E event;

  /** The receiver, or null for constructors and static members. */
  @Nullable
  public Node2 target;

  protected Operation(StepGraph container, E event, @Nullable Tag tag, @Nullable Node2 target, Node2... operands) {
    super(container, tag, operands);
    this.event = event;
    this.target = target;
  }

  protected final String receiver() {
    return target == null ? "" : target.getName() + ".";
  }
}
