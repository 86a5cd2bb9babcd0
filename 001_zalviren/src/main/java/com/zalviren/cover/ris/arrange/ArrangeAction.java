/*
 * Adds the document's target to its input flow as a simple invocation step, then resolves the
 * flow. A FlowArranger fills each resolution site it finds, using an ExtractionStrategy built from
 * the model's class loader, the pool and the options as the resolver.
 */
package com.zalviren.cover.ris.arrange;

import com.zalviren.cover.ris.extract.ExtractionOptions;
import com.zalviren.cover.ris.extract.TestDocument;
import com.zalviren.cover.ris.extract.step.GraphEditor;
import com.zalviren.cover.ris.extract.strategy.ExtractionStrategy;
import com.zalviren.cover.ris.extract.strategy.InvocationSelector;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.tir.stacktrace.ExpressionPredicate;

import org.slf4j.Logger;

public class ArrangeAction extends ArrangeBase {
    private static final Logger logger = LogSupport.getLogger(ArrangeAction.class);
    private final ExpressionPredicate pool;

    private final ExtractionOptions options;

    public ArrangeAction(ExpressionPredicate pool, ExtractionOptions options) {
        this.pool = pool;
        this.options = options;
    }

    @Override
    public final void execute(TestDocument context) {
        GraphEditor editor = context.inputFlow.edit();
        // The target's invocation has to be in the graph before arranging, because FlowArranger
        // looks for sites only among the graph's steps.
        editor.simpleInvocationStep(context.target);
        ClassLoader classLoader = context.model.getClassLoader();
        InvocationSelector resolver = new ExtractionStrategy(context, classLoader, pool, options);
        FlowArranger arranger;
        arranger = new FlowArranger(context, resolver);
        arranger.arrange();
    }
}
