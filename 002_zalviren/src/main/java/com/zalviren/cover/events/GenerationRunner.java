/*
 * Drives one test-generation run. execute resets the current Sandbox and, if it is not ready,
 * reports an error event and stops. Otherwise it runs the environment-checks task between progress
 * items and then hands writeTests to the InvokeDriver, which calls it back with source files; for
 * each call the factory builds a task and runs it. All collaborators are built once in the
 * constructor from the session and context. A BaseException from any step is recorded with the
 * analytics sink, reported as an error progress item and rethrown, while a cancellation ends the
 * run quietly.
 */
package com.zalviren.cover.events;

import com.zalviren.assertion.generator.runner.GeneratorUtils;
import com.zalviren.combiner.progress.ProgressUpdate;
import com.zalviren.cover.analytics.AnalyticsSink;
import com.zalviren.cover.cancellation.ThreadCanceller;
import com.zalviren.cover.combination.Task2;
import com.zalviren.cover.commons.files.FileBackups;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.invoke.InvokeDriver;
import com.zalviren.cover.invoke.ResultHandler2;
import com.zalviren.cover.messages.Messages2;
import com.zalviren.cover.logging.LogAppenders;
import com.zalviren.cover.phases.EnvironmentChecksTask;
import com.zalviren.cover.phases.PreparationTask;
import com.zalviren.cover.phases.checks.EnvironmentChecks;
import com.zalviren.cover.sandbox.state.Sandbox;
import com.zalviren.cover.source.SourceFile;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

/**
 * contains the flow for generating tests.
 *
 */
public final class GenerationRunner {
    /**
     * The canceller is passed to the generator utilities together with the run's tasks in
     * generateAssertions.
     */
    private final ThreadCanceller cancellation = new ThreadCanceller();
    private final boolean running = false;
    private final AnalysisSession session;
    private final AnalyticsSink errorReporter;
    private final CompositeListener listener;

    private final ResultHandler2 generator;
    @Nullable
    private final PreparationTask cleanupTask;
    private final EnvironmentChecksTask writer;
    private final ResultHandlerFactory factory;

    public GenerationRunner(
        final ExecutorService executor,
        final AnalysisSession session,
        final GenerationContext context,
        final AnalyticsSink errorReporter,
        final ResultHandlerFactory factory,
        @Nullable final EnvironmentChecks checks,
        final CompositeListener listener,
        LogAppenders logAppenders) {
        this.session = session;
        this.errorReporter = errorReporter;
        this.listener = listener;

        // A fresh set of file backups per runner, handed only to the driver.
        FileBackups backups = new FileBackups();
        // The session's reflected classes are read here, so they must be set on the session before
        // the runner is built; a later setReflectedClasses is not picked up.
        this.generator = new InvokeDriver(executor,
                session,
                context,
                listener,
                session.getReflectedClasses(),
                backups,
                logAppenders);
        this.cleanupTask = null;
        // checks may be null; it is passed as is to the environment-checks task.
        this.writer = new EnvironmentChecksTask(session, checks);
        this.factory = factory;
    }

    /**
     * Hands the tasks and the canceller of this run to the generator utilities.
     */
    public final void generateAssertions() {
        GeneratorUtils.cancelObjects(cleanupTask, writer, generator, cancellation);
    }

    /**
     * runs the task created for the given source files
     * @param file the source files to handle
     */
    private void writeTests(List<SourceFile> file) {
        // A new task is created for every batch of files the driver hands back, and runs on the
        // driver's calling thread.
        Task2 task = factory.factory(file);
        task.run();
    }

    /**
     *  Execute steps are:
     * - StartCleanupTask
     * - EnvironmentChecksTask
     * - InitialResultHandler
     */
    public final void execute() {
        try {
            // Reset comes first so the readiness check sees the sandbox's fresh state.
            Sandbox.current().reset();

            boolean isInvalidSandbox = !Sandbox.current().isReady(0);


            /*  if Sandbox is not ready */
            if (isInvalidSandbox) {

                    Sandbox safeSandbox = Sandbox.current();
                    Exception cause = safeSandbox.getError();
                    // A null error fails every instanceof test and is reported as a startup error.
                    boolean isConnectionFailure = cause instanceof UnknownHostException ||
                            cause instanceof ConnectException ||
                            cause instanceof IOException ||
                            cause instanceof KeyStoreException ||
                            cause instanceof CertificateException ||
                            cause instanceof UnrecoverableKeyException ||
                            cause instanceof KeyManagementException ||
                            cause instanceof NoSuchAlgorithmException;

                    /*  connection, I/O and key/certificate failures get their own message */
                    if (isConnectionFailure) {
                        listener.onError(Messages2.SANDBOX_ERROR, Messages2.SANDBOX_CONNECTION_ERROR);
                    } else {
                        listener.onError(Messages2.SANDBOX_ERROR, Messages2.SANDBOX_STARTUP_ERROR);
                    }
                // A sandbox failure returns normally: nothing is recorded with the analytics sink
                // and no exception reaches the caller.
                return;
            }

            if (cleanupTask != null) {
                listener.onItem(new ProgressUpdate(Messages2.PREPARATION_STEP, GenerationStatus.UNKNOWN));
                cleanupTask.run();
                listener.onItem(new ProgressUpdate(Messages2.PREPARATION_STEP, GenerationStatus.UNKNOWN));
            }

            // The progress items bracket the environment checks, so listeners see the preparation
            // step around the checks.
            listener.onItem(new ProgressUpdate(Messages2.PREPARATION_STEP, GenerationStatus.UNKNOWN));
            writer.run();
            listener.onItem(new ProgressUpdate(Messages2.PREPARATION_STEP, GenerationStatus.UNKNOWN));

            // The driver calls writeTests back; any BaseException raised there reaches the catch
            // below.
            generator.invoke(this::writeTests);
        } catch (CancellationException cancelled) {
            // a cancelled run ends without further reporting
        } catch (BaseException cleanupFailure) {
            // The help key depends on whether only skeleton tests are written.
            final String markdownFailureHelpMD5 =
                session.getConfiguration().isEnabled(Feature.SKELETON_TESTS_ONLY)
                    ? "com.zalviren.cover.write-skeleton-tests-failure"
                    : "com.zalviren.cover.write-tests-failure";
            // Recorded before the error item and the rethrow, so analytics sees the failure even
            // if the caller handles it.
            errorReporter.record(
                GeneratorUtils.failureMessageWithKey(cleanupFailure.getBaseMessage(), markdownFailureHelpMD5));
            listener.onItem(new ProgressUpdate("", GenerationStatus.ERROR));
            // Rethrown unchanged so the caller still sees the original BaseException and its
            // message.
            throw cleanupFailure;
        }
    }

}
