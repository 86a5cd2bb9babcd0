package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.agent.FileLeaksRuntime;
import com.zalviren.cover.agent.ThreadStoppingAndExceptionHandlingRuntime;
import com.zalviren.cover.commons.io.CaptureScope;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.fuzztest.shared.ClassLoadingCriticalSection;

import java.io.Closeable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.MDC;

/**
 * Thread class to run our tests in to achieve thread safety and time limiting.
 */
public class WorkerThread extends Thread {

  private static final Logger logger = LogSupport.getLogger(WorkerThread.class);

  /**
   * How long to wait for a killed worker thread to end.
   */
  private static final int JOIN_TIMEOUT_FOR_KILLED_THREADS_IN_MS = 100;

  final AtomicReference<ThreadDomain> domainOfWorker;
  final ThreadGroup threadGroup;
  private final Runnable workerRunnable;
  private final Map<String, String> mdcContext;

  // counter used to name each worker's thread group and thread
  private static int threadGroupNumber;

  // timeout for waiting on the exclusive lock for the class loader
  private static long classLoaderLockTimeoutInMillis = 2000L;

  private static BooleanSupplier fileLeakFilter;
  private static Consumer<Closeable> fileLeakHandler;

  static {
    // Uncaught exceptions are swallowed; the current thread is only classified.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
      ExecutionContext.classifyCurrentThread();
    });

    // Threads in the USER_CODE_BAD domain are stopped by the runtime and those in USER_CODE_GOOD
    // are recorded, so changing a worker's domain switches it from recorded to stopped.
    ThreadStoppingAndExceptionHandlingRuntime.setThreadStoppingPredicate(
        () -> ExecutionContext.classifyCurrentThread() == ThreadDomain.USER_CODE_BAD);
    ThreadStoppingAndExceptionHandlingRuntime.setThreadRecordingPredicate(
        () -> ExecutionContext.classifyCurrentThread() == ThreadDomain.USER_CODE_GOOD);
    ExecutionContext.classifyCurrentThread();
    threadGroupNumber = 0;

    fileLeakFilter = WorkerThread::defaultFileLeakFilter;
    fileLeakHandler = WorkerThread::defaultFileLeakHandler;
  }

  public static boolean defaultFileLeakFilter() {
    return ExecutionContext.classifyCurrentThread() == ThreadDomain.USER_CODE_GOOD;
  }

  public static void defaultFileLeakHandler(Closeable closeable) {
    try {
      closeable.close();
    } catch (Exception e) {
      if (closeable != null) {
        logger.warn("Failed to close leaked file of type {}", closeable.getClass().getName(), e);
      }
    }
  }

  /**
   * Inject a filter to ignore specific files leaks. For example to allow certain files to remain
   * open when they are leaked by the user code.
   *
   * @param fileLeakFilter to exclude some file leaks.
   */
  public static synchronized void setFileLeakFilter(BooleanSupplier fileLeakFilter) {
    // A null filter is ignored and the previous filter is kept.
    if (fileLeakFilter == null) {
      return;
    }
    WorkerThread.fileLeakFilter = fileLeakFilter;
  }

  /**
   * Inject a different handler. The default closes the file.
   *
   * @param fileLeakHandler to do something about a file leak.
   */
  public static synchronized void setFileLeakHandler(Consumer<Closeable> fileLeakHandler) {
    // A null handler is ignored and the previous handler is kept.
    if (fileLeakHandler == null) {
      return;
    }
    WorkerThread.fileLeakHandler = fileLeakHandler;
  }

  /**
   * Runs code in a new worker thread with the provided ClassLoader as its context ClassLoader.
   *
   * @param loader   whose thread context ClassLoader will be used
   * @param callable to run in a safe way (isolated new worker thread)
   * @param <T>      return type
   * @return the value from running the callable
   * @throws Error      if the callable threw one
   * @throws Exception  if any exception on the code under test
   */
  @SneakyThrows
  public static <T> T callWorkerThread(ClassLoader loader, Callable<T> callable) {
    AtomicReference<Throwable> thrown = new AtomicReference<>(null);
    AtomicReference<T> result = new AtomicReference<>(null);

    WorkerThread thread =
        // The runnable doesn't throw; it stashes what the callable threw so that it can be
        // rethrown on this thread after the worker has exited.
        new WorkerThread(() -> {
              ClassLoader oldContext = Thread.currentThread().getContextClassLoader();
              try (CaptureScope captureScope = new CaptureScope()) {
                // Only the worker's context loader is changed; the finally block restores it even
                // if the callable throws.
                Thread.currentThread().setContextClassLoader(loader);
                LogDisabler.disableLogging(loader);
                result.set(callable.call());
              } catch (ThreadDeath e) {
                // ThreadDeath is not stored, so it leaves the worker and reaches the default
                // handler; callWorkerThread then returns null.
                throw e;
              } catch (final Exception | Error e) {                    // NOPMD
                thrown.set(e);
              } finally {
                // Restore the original context class loader.
                Thread.currentThread().setContextClassLoader(oldContext);
              }
            }
        );

    // The filter and recording are set before start() so files opened from the worker's first
    // instruction are seen.
    FileLeaksRuntime.setRecordingFilter(fileLeakFilter);
    FileLeaksRuntime.startRecording();

    thread.start();
    try {
      thread.join();
    } finally {
      // After join() the runnable has finished, but threads it spawned may still run; close()
      // marks the worker bad and interrupts them. An interrupted wait closes the worker too.
      thread.close();

      // Recording stops only after close(), so files opened up to then count as leaks. Each
      // non-null one goes to the handler, which by default closes it.
      Set<Closeable> closeables = FileLeaksRuntime.stopRecording();
      assert closeables != null : "The recording was unexpectedly stopped too early.";
      closeables.stream().filter(Objects::nonNull).forEach(fileLeakHandler);

      UserCodeSecurityManager.INSTANCE.deleteUserCreatedFiles(); // clean up files the user code created
    }

    // The callable's throwable is rethrown on the caller's thread; @SneakyThrows lets a checked
    // Exception escape undeclared.
    if (thrown.get() != null) {
      Throwable throwable = thrown.get();
      if (throwable instanceof Error) {
        throw (Error) throwable;
      } else {
        throw (Exception) throwable;
      }
    }

    // This is null if the callable returned null or the worker died by ThreadDeath.
    return result.get();
  }

  public WorkerThread(Runnable workerRunnable) {
    // Group and thread share the name "TimedExecutor-N". N is read before the increment, so the
    // first worker is "TimedExecutor-0". A fresh group per worker collects the threads it spawns,
    // so close() can interrupt them.
    super(new ThreadGroup(String.format("TimedExecutor-%d", threadGroupNumber)),
        String.format("TimedExecutor-%d", threadGroupNumber));
    threadGroupNumber++;
    // Workers start as good user code: recorded, not stopped, until close() marks them bad.
    this.domainOfWorker = new AtomicReference<>(ThreadDomain.USER_CODE_GOOD);
    this.threadGroup = getThreadGroup();
    this.workerRunnable = workerRunnable;
    // The caller's MDC is captured here so the worker's log lines carry the same context. It is
    // null when the caller has none, which run() checks.
    this.mdcContext = MDC.getCopyOfContextMap();
  }

  @Override
  public void run() {
    if (mdcContext != null) {
      MDC.setContextMap(mdcContext);
    }

    // The shared reference is installed, not its current value, so close() on another thread can
    // reclassify this worker by setting domainOfWorker.
    ExecutionContext.domainPerThread.set(domainOfWorker);
    workerRunnable.run();
  }

  @SneakyThrows
  public void close() {
    boolean classLoaderExclusiveLockAcquired = true;
    try {
      // The shutdown proceeds even if the lock isn't obtained within the timeout; the flag decides
      // whether it is released.
      classLoaderExclusiveLockAcquired = ClassLoadingCriticalSection.
          tryAcquireExclusiveClassLoadingLock(classLoaderLockTimeoutInMillis);
    } catch (InterruptedException exception) {
      // Interrupted while waiting: the lock was not acquired, so it must not be released.
      classLoaderExclusiveLockAcquired = false;
    }
    // The domain scope is closed before the finally block releases the lock.
    try (TemporaryThreadDomain domain = ExecutionContext.switchToCodeUnderOurControl()) {

      // From now on the worker's code counts as bad, so it gets stopped.
      domainOfWorker.set(ThreadDomain.USER_CODE_BAD);

      // Stop the registered executor services and interrupt the group's threads.
      assert threadGroup != null : "Should have a thread group";
      shutDownExecutorServices();
      interruptNonTimerThreads();
    } finally {
      if (classLoaderExclusiveLockAcquired) {
        ClassLoadingCriticalSection.releaseExclusiveClassLoadingLock();
      }
    }

    try {
      // The wait is bounded at 100 ms; the thread may still be alive afterwards.
      join(JOIN_TIMEOUT_FOR_KILLED_THREADS_IN_MS);
    } catch (InterruptedException exception) {
      // The interrupt status is restored for the caller.
      Thread.currentThread().interrupt();
    } catch (RuntimeException | Error e) {
      // Anything but ThreadDeath thrown while joining the killed thread is ignored.
      if (e instanceof ThreadDeath) {
        throw e;
      }
    }
  }

  private void interruptNonTimerThreads() {
    synchronized (threadGroup) {
      // The array is made one larger than activeCount so a full array signals possible overflow.
      // For example, 3 active threads give an array of 4; if 4 are found, it retries with 104.
      // Threads already interrupted are interrupted again on a retry.
      int threadCount = threadGroup.activeCount() + 1;
      int foundThreadCount;
      Thread entries[];
      do {
        entries = new Thread[threadCount];
        foundThreadCount = threadGroup.enumerate(entries);
        // Don't interrupt java.util.TimerThread
        for (int i = 0; i < foundThreadCount; i++) {
          // The class is matched by name because java.util.TimerThread is not public.
          if (!entries[i].getClass().getName().equals("java.util.TimerThread")) {
            entries[i].interrupt(); // Attempt to politely ask the thread to die.
          }
        }
        threadCount += 100;
        // For the situation that there are MANY threads in this group
      } while (foundThreadCount >= entries.length);
    }
  }

  private void shutDownExecutorServices() {
    for (ExecutorService executorService :
        ThreadStoppingAndExceptionHandlingRuntime.getRegisteredExecutorServices()) {
      try {
        // A failing service doesn't stop the rest being shut down, and the registry is then
        // cleared for the next worker.
        executorService.shutdownNow();
      } catch (RuntimeException e) {
        // ignored; keep shutting down the remaining services
      }
    }
    ThreadStoppingAndExceptionHandlingRuntime.clearRegisteredExecutorServices();
  }

  public static long getClassLoaderLockTimeoutMillis() {
    return classLoaderLockTimeoutInMillis;
  }

  public static void setClassLoaderLockTimeoutMillis(long classLoaderLockTimeoutInMillis) {
    // The value is not validated; it applies to later close() calls.
    WorkerThread.classLoaderLockTimeoutInMillis = classLoaderLockTimeoutInMillis;
  }

}
