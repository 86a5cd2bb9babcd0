package com.zalviren.cover.ris.arrange;

import com.zalviren.cover.ris.extract.step.nodes.Node2;
import com.zalviren.cover.ris.extract.step.nodes.Operation;
import com.zalviren.cover.ris.stubbing.actions.Requirement;

import javax.annotation.Nullable;

/**
 * One resolution site found by FlowArranger. The resolver's node is passed to setResult, which puts
 * it in the source's place in the sink.
 */
public interface ArrangeStep {
    Node2 getSource();
    Node2 getSink();
    Operation<?> getConsumer();
    Node2 getProducer();

    @Nullable
    Requirement getEdge();

    void setResult(Node2 step);
}
