/*
 * Simplifies a Tir by passing it through a fixed chain of transforms, each taking the previous
 * result: call rewriting, string sanitizing, class exclusions, dead-step removal, step reordering,
 * result formatting and unused mock removal.
 */
package com.zalviren.assertion.generator.sanitize;

import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.tir.Tir;
import com.zalviren.tir.executor.TirReplayer;
import com.zalviren.tir.mocking.HelperFactory;

import java.time.Duration;

import org.slf4j.Logger;

/**
 * Runs the simplification transforms on a Tir in a fixed order.
 */
public class TransformPipeline {
    private static final Logger logger = LogSupport.getLogger(TransformPipeline.class);
    private final StringSanitizer transform;
    private final ClassInfoIndex context;
    private TirReplayer executor;
    private static final Duration ACTION_TIMEOUT = Duration.ofSeconds(1);

    public TransformPipeline(ClassInfoIndex context, HelperFactory factory, Duration duration) {
        this.context = context;
        // The replayer built from the factory and duration is used here only by the reorderer, to
        // check that a reordered Tir still runs.
        executor = new TirReplayer(factory, duration);
        transform = StringSanitizer.create();
    }

    @CallsUserCodeUnprotected
    public final Tir simplify(Tir tir) {
        tir = ForbiddenCallRewriter.create().transform(tir);
        tir = transform.transform(tir);
        tir = ClassExclusions.of(context).transform(tir);
        tir = DeadStepRemover.create().transform(tir);
        try {
            // A reorder that throws, including a stack overflow, is dropped, and tir keeps the
            // result of dead-step removal.
            tir = StepReorderer.create(context, executor).transform(tir);
        } catch (Exception | StackOverflowError throwable) {
            /* ignore this transformation failure */
        }
        tir = new ResultFormatter().format(tir);
        tir = UnusedStepRemover.create().transform(tir);
        return tir;
    }
}
