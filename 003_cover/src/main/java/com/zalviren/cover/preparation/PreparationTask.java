/*
 * Runs the preparation step of an analysis. It rejects an analysis without project systems, runs
 * the optional callback on the executor and waits for it to finish. It then returns coverage from
 * the provider, or an empty result when coverage is disabled. Cancelling releases the callback
 * through ResourceReleaser.
 */
package com.zalviren.cover.preparation;

import com.zalviren.combiner.util.ResourceReleaser;
import com.zalviren.cover.api.Analysis;
import com.zalviren.cover.api.Action;
import com.zalviren.cover.api.BuildException;
import com.zalviren.cover.api.CoverageException;
import com.zalviren.cover.api.CoverageProvider;
import com.zalviren.cover.api.CoverageProviderResult;
import com.zalviren.cover.cancellation.CancelHandler;
import com.zalviren.cover.cancellation.Cancellable;
import com.zalviren.cover.i18n.Messages;
import com.zalviren.cover.log.LogOnInvocation;
import com.zalviren.cover.logging.LogSupport;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;

public class PreparationTask implements CancelHandler {

    // found by name through LogAspect
    private static final Logger logger = LogSupport.getLogger(PreparationTask.class);

    private final ExecutorService executor;
    private final Analysis analysis;
    private final CoverageProvider coverageProvider;
    private final Action callback;

    public PreparationTask(ExecutorService executor, Analysis analysis, CoverageProvider coverageProvider,
                           Action callback) {
        this.executor = executor;
        this.analysis = analysis;
        this.coverageProvider = coverageProvider;
        this.callback = callback;
    }

    @LogOnInvocation
    @Cancellable
    public CoverageProviderResult run() throws BuildException {
        List<?> projectSystems = analysis.getProjectSystems();
        if (null == projectSystems || projectSystems.isEmpty()) {
            throw new BuildException(Messages.exceptions_nothing_to_analyse);
        }

        if (null != callback) {
            // join blocks the calling thread until the callback finishes on the executor. A
            // failure inside the callback surfaces as an unchecked CompletionException, which is
            // not converted to BuildException.
            CompletableFuture.runAsync(callback::execute, executor).join();
        }

        if (!analysis.coverageEnabled) {
            // This returns an empty coverage map without calling the coverage provider at all.
            return new CoverageProviderResult(Collections.emptyMap());
        }

        try {
            return coverageProvider.getCoverage();
        } catch (CoverageException | IOException e) {
            // Both checked failures of getCoverage become one BuildException, with the original
            // exception kept as its cause.
            throw new BuildException(Messages.exceptions_could_not_get_coverage, e);
        }
    }

    @Override
    public final void cancel() {
        // Only the callback is released here; this method does not stop run by itself.
        ResourceReleaser.release(callback);
    }
}
