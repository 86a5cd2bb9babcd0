package com.zalviren.cover.sandboxing;

import com.zalviren.cover.support.output.ConsoleGate;
import com.zalviren.cover.logging.LogFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * TimedExecutor runs tasks in a worker thread while the main caller has a timeout and does
 * not wait forever for the task to complete.
 */
public abstract class TimedExecutor<T> implements AutoCloseable {
    /**
     * Loading this class replaces the JVM-wide default uncaught-exception handler, silencing
     * uncaught exceptions in every thread.
     */
    private static final Logger logger = LogFactory.getLogger(TimedExecutor.class);
    private TaskQueueRunner<T> workerRunnable;  // worker state machine
    private WorkerThread workerThread;          // thread doing the work

    static {
        // Uncaught exceptions in any thread are ignored
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});
    }

    /** Represents a future to be executed */
    public static abstract class Future<T> {
        /** Set "result" to the result of the execution */
        protected abstract void executeTask() ;

        /** result of the execution (for library usage) */
        private T result;

        /** getter for the task result (for library usage) */
        protected T getResult() {
            // Stays null until executeTask calls setResult. runWithTimeout asserts non-null, so
            // executeTask must always set a result.
            return result;
        }

        /** setter for the task result (for client usage) */
        protected void setResult(T result) {
            // The field is not volatile; the semaphore release after executeTask makes it visible
            // to the waiting caller.
            this.result = result;
        }
    }

    /** The object that is run on the worker thread */
    static class TaskQueueRunner<T> implements Runnable {
        /**
         * Capacity 1 allows one queued task per worker.
         */
        final BlockingQueue<Future<T>> taskMailbox =
            new ArrayBlockingQueue<>(1);
        /**
         * Starts at 0 and gains one permit per finished task.
         */
        final Semaphore resultAvailable = new Semaphore(0);

        @Override
        public void run() {
            try {
                for (;;) {
                    try {
                        Future<T> future = taskMailbox.take();
                        // If executeTask throws, no permit is released, the caller times out and
                        // the outer catch ends this thread.
                        future.executeTask();
                        resultAvailable.release();
                    } catch (InterruptedException e) {
                        // Interrupted: wait for the next task
                    } catch (IllegalMonitorStateException e) {
                        return;
                    }
                }
            } catch (Throwable e) {
                // Any other error ends the worker thread
            }
        }
    }

    public TimedExecutor() {
        restartWorkerThread();
    }

    /**
     * The old worker is closed before a new runner is made, so a late result from a stuck task
     * lands on the old semaphore and never counts for the next task.
     */
    private void restartWorkerThread() {
        if (workerThread != null) close();

        workerRunnable = new TaskQueueRunner<>();

        workerThread =
          new WorkerThread(workerRunnable);
        workerThread.start();
    }

    public void close() {
        workerThread.close();
    }

    /** Generate a value to return as a timeout-handler */
    protected abstract T handleTimeout();

    /** Generate a value to return as a exception handler */
    protected abstract T handleInterruptedException(InterruptedException e);

    /**
     * Runs the task on the worker thread and waits at most timeoutMillis
     * for its result. On timeout the worker thread is replaced.
     */
    public T runWithTimeout(long timeoutMillis,
                            Future<T> future) {
        // A worker that has ended, e.g. after an exception in executeTask, is replaced before use.
        if (workerThread == null || !workerThread.isAlive()) {
            restartWorkerThread();
        }

        try {
            workerRunnable.taskMailbox.put(future);
        } catch (InterruptedException e) {
            return handleInterruptedException(e);
        }

        try {
            boolean acquired;
            try {
                // A timeout of 0 or less succeeds only if the result is already available.
                acquired = workerRunnable.resultAvailable.tryAcquire(
                        timeoutMillis, TimeUnit.MILLISECONDS);
            } finally {
                // Enable logging in console
                ConsoleGate.INSTANCE.enable();
            }
            if (acquired) {
                // Semaphore got released
                assert future.getResult() != null;
                return future.getResult();
            }
            // Timed out without release: replace the stuck worker
            restartWorkerThread();
            return handleTimeout();
        } catch (InterruptedException e) { //close thread and exit
          // Closes the worker without replacing it; the next call restarts it if it is no longer
          // alive.
          close();
            return handleInterruptedException(e);
        }
    }
}
