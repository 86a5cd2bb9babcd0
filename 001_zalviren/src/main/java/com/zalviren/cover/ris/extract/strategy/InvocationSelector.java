package com.zalviren.cover.ris.extract.strategy;

import com.zalviren.cover.ris.arrange.ArrangeStep;
import com.zalviren.cover.ris.extract.step.StepGraph;
import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.trace.Tag;

import javax.annotation.Nullable;

/** Chooses the node that produces a recorded value at a resolution site of the step graph. */
public interface InvocationSelector {

  /** @return the node for value, added to graph, or null when this selector does not apply */
  @Nullable
  Node2 resolve(Tag value, ArrangeStep use, StepGraph graph);

  /**
   * The index before which a producing event must start: one past the end of the mocked call of
   * the site's requirement, otherwise the start of the consuming step.
   */
  static int deadlineIndex(ArrangeStep use) {
    if (use.getEdge() != null) {
      return use.getEdge().invocation.getEnd() + 1;
    }
    return use.getConsumer().event.getStart();
  }
}
