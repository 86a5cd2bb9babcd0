/*
 * Replays a TIR once, through all steps and under a timeout, and turns a run that did not succeed
 * or never reached the act step into a DebugException. replay builds a helper from the TIR's class
 * info, DI attribute and the MUT's defining type, with a coverage filter on that type's raw class.
 * It runs the TIR through TirExecutor.executeWithTimeout and then checks the result. reportFailure
 * builds the message and throws on every path.
 */
package com.zalviren.tir.executor;

import com.zalviren.cover.errors.DebugException;
import com.zalviren.cover.blockcoverage.SingleClassFilter;
import com.zalviren.tir.Tir;
import com.zalviren.tir.mocking.HelperFactory;
import com.zalviren.tir.expression.step.Step;

import java.time.Duration;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

/**
 * Utility to replay a TIR, reporting any failure as a DebugException.
 */
public final class TirReplayer {
    private final Duration timeout;
    private final HelperFactory backend;

    public TirReplayer(final HelperFactory backend,
                       final Duration timeout) {
        this.backend = backend;
        this.timeout = timeout;
    }

    /**
     * Executes the given {@link Tir}.
     */
    public final void replay(final Tir tir) throws DebugException {
        // -1 runs every step; the CGLib helper context, assertion tracking and coverage reset are
        // off, and recordInvocations is on.
        ExecutionResult result = TirExecutor.executeWithTimeout(tir,
                                                                -1,
                                                                backend.createHelper(tir.getClassInfo(),
                                                                               tir.getDiAttribute(),
                                                                               tir.getMutType()
                                                                                   .getDefiningType(),
                                                                               new SingleClassFilter(tir.getMutType()
                                                                                                         .getDefiningType()
                                                                                                         .getRawClass())),
                                                                false, false, false, true,
                                                                timeout
                                                                    .toMillis());

        if (!result.getSucceeded()) {
            // Causes are checked in a fixed order, arrange exception first, so only the first
            // non-null one is reported; failingStep may be null.
            if (result.arrangeThrowable != null) {
                reportFailure("Arrange section threw exception", tir,
                              result.failingStep,
                              result.arrangeThrowable);
            } else if (result.mutThrowable != null) {
                reportFailure("MUT threw exception", tir,
                              result.failingStep,
                              result.mutThrowable);
            } else if (result.executorException != null) {
                reportFailure("Execution threw exception", tir,
                              result.failingStep,
                              result.executorException);
            } else {
                // Reached when the run failed with no recorded exception, for example when the
                // timed run returned no result and nothing was captured.
                reportFailure("Execution failed for an unknown reason", tir,
                              result.failingStep,
                              null);
            }
        }

        // actCalled is true exactly when there is no arrange exception, so this check reports a
        // run in which arrange failed.
        if (!result.actCalled()) {
            reportFailure("Method under test was NOT called!", tir, null, null);
        }
    }

    @SneakyThrows
    private static void reportFailure(final String message,
                                      final Tir tir,
                                      @Nullable final Step failingStep,
                                      @Nullable final Throwable cause) {
        // The detail text becomes "Failed to replay TIR (at step L): message", then a newline and
        // the TIR's string form; the short message alone is the first constructor argument.
        final StringBuilder messageBuilder = new StringBuilder("Failed to "
                                                               + "replay TIR");
        if (failingStep != null) {
            messageBuilder.append(" (at step ").append(failingStep.getLabel())
                .append(")");
        }
        messageBuilder.append(": ").append(message);
        messageBuilder.append("\n").append(tir);
        if (cause != null) {
            throw new DebugException(message, messageBuilder.toString(), cause);
        } else {
            throw new DebugException(message, messageBuilder.toString());
        }
    }
}
