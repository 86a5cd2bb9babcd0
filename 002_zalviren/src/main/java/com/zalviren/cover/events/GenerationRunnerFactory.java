package com.zalviren.cover.events;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.combiner.common.CombinerEnvironment;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.combination.CombinationTask;
import com.zalviren.cover.combination.Task2;
import com.zalviren.cover.logging.LogAppenders;
import com.zalviren.cover.phases.checks.EnvironmentChecks;
import com.zalviren.cover.source.SourceFile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * creates {@link GenerationRunner} instances
 *
 */
public final class GenerationRunnerFactory {
    /**
     * the executor that the generation processes will be scheduled in.
     */
    private final ExecutorService executor = newExecutor();

    private static ExecutorService newExecutor() {
        final int threads = GeneratorUtils.workerThreadCount();
        final ThreadPoolExecutor pool =
            new ThreadPoolExecutor(
                threads,
                threads,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingDeque<>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * Create a new {@link GenerationRunner} with the given session details.
     *
     * @param session        the {@link AnalysisSession} to use
     * @param generationContext       the context for listeners and cancellation
     * @param reporter       the {@link AnalyticsSink} to use for error reporting
     * @param writer          the {@link CombinerEnvironment} to use
     * @param progressListener        the {@link EnvironmentChecks} to use, may be null
     * @param listener       the {@link CompositeListener} receiving the events
     * @param logAppenders   the {@link LogAppenders} to use
     * @return A new {@link GenerationRunner}
     */
    public GenerationRunner create(
        final AnalysisSession session,
        final GenerationContext generationContext,
        final AnalyticsSink reporter,
        final CombinerEnvironment writer,
        @Nullable final EnvironmentChecks progressListener,
        final CompositeListener listener,
        final LogAppenders logAppenders) {
        // Every runner from this factory shares the one executor. Each batch of files gets a new
        // CombinationTask built with the same listener, session and writer. progressListener is
        // passed as the nullable environment checks.
        return new GenerationRunner(
            executor,
            session,
            generationContext,
            reporter,
            files -> new CombinationTask(
                files.stream().map(SourceFile::toGeneratedTest).collect(Collectors.toList()),
                listener, session.toAnalysis(), writer),
            progressListener,
            listener,
                logAppenders);
    }

    private Task2 createNoopListener() {
        return new Task2() {
            @Override
            public final void run() {
                //Nothing to do here.
            }
        };
    }
}
