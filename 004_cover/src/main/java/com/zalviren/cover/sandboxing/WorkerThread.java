package com.zalviren.cover.sandboxing;

import com.zalviren.cover.agent.FileLeaksRuntime;
import com.zalviren.cover.logging.LogFactory;
import com.zalviren.fuzztest.shared.ClassLoaderLock;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.slf4j.Logger;

public class WorkerThread extends Thread {
   private static final Logger logger = LogFactory.getLogLibrary(WorkerThread.class);

   static {
      // Uncaught exceptions only get the current thread classified; they are not rethrown
      Thread.setDefaultUncaughtExceptionHandler(
              (t, e) -> {
                 ExecutionContext.classifyCurrentThread();
                 final ThreadDomain domain = ThreadDomain.CODE_UNDER_OUR_CONTROL;
              }
      );
   }

   /**
    * Milliseconds close() waits for the class loader lock before stopping threads without holding
    * it.
    */
   private static long classLoaderLockTimeoutInMillis = 2000;

   private static int threadGroupNumber = 0;

   final AtomicReference<ThreadDomain> domainOfWorker;
   final ThreadGroup threadGroup;
   private final Runnable workerRunnable;

   public static boolean defaultFileLeakFilter() {
      final ThreadDomain domain = ExecutionContext.classifyCurrentThread();

      /*
       * By returning here the default behaviour is to exclude
       * any resources created/used by our own code from generating
       * "file leak" exceptions.
       */
      if (domain == ThreadDomain.USER_CODE_GOOD) {
         return true;
      }
      return false;
   }

   public static void defaultFileLeakHandler(Closeable fl) {
      try {
         fl.close();
      } catch (IOException e) {
         // A resource that fails to close is left as it is, and the error is logged.
         logger.warn("Failed to close leaked file of type {}", fl.getClass().getName(), e);
      }
   }

   private static BooleanSupplier fileLeakFilter = WorkerThread::defaultFileLeakFilter;

   private static Consumer<Closeable> fileLeakHandler = WorkerThread::defaultFileLeakHandler;

   public static synchronized void setFileLeakFilter(final BooleanSupplier newFilter) {
      // A null argument keeps the current filter.
      if (newFilter == null) return;
      fileLeakFilter = newFilter;
   }

   public static synchronized void setFileLeakHandler(final Consumer<Closeable> newHandler) {
      if (newHandler == null) return;
      fileLeakHandler = newHandler;
   }

   @SneakyThrows
   public static <T> T callWorkerThread(final Callable<T> workerFunction) {
      final AtomicReference<Throwable> result = new AtomicReference<>(null);
      final AtomicReference<T> returnValue = new AtomicReference<>(null);
      final WorkerThread executor =
              new WorkerThread(
                      () -> {
                         try {
                            returnValue.set(workerFunction.call());
                         } catch (ThreadDeath td) {
                            // ThreadDeath is rethrown so that tg.stop() ends the thread instead of
                            // being reported as the call's result.
                            throw td;
                         } catch (Exception | Error ex) {
                            result.set(ex);
                         }
                      }
              );

      // Recording starts before the worker does, so every resource the worker opens is captured.
      FileLeaksRuntime.setRecordingFilter(fileLeakFilter);

      FileLeaksRuntime.startRecording();
      executor.start();

      try {
         executor.join();
      } finally {
         // Runs after join, even if the wait is interrupted, and stops any threads the worker
         // left running in its group.
         executor.close();

         final Set<Closeable> list = FileLeaksRuntime.stopRecording();

         assert list != null : "The recording was unexpectedly stopped too early.";

         list.stream()
                 .filter(Objects::nonNull)
                 .forEach(fileLeakHandler);

         // Runs whether or not the call failed, and before any captured failure is rethrown.
         UserCodeSecurityManager.INSTANCE.deleteUserCreatedFiles();
      }

      if (result.get() != null) {
         final Throwable ex;
         // Only Exceptions and Errors are captured, so this cast cannot fail. Checked exceptions
         // pass out unwrapped through @SneakyThrows.
         if ((ex = result.get()) instanceof Error) {
            throw (Error) ex;
         } else {
            throw (Exception) ex;
         }
      }
      return returnValue.get();
   }

   public WorkerThread(final Runnable f) {
      // The group and the thread share a name, for example "TimedExecutor-0" for the first worker.
      super(
              new ThreadGroup(
                      String.format("TimedExecutor-%d", threadGroupNumber)
              ),
              String.format("TimedExecutor-%d", threadGroupNumber)
      );
      ++threadGroupNumber;

      domainOfWorker = new AtomicReference<>(ThreadDomain.USER_CODE_GOOD);
      threadGroup = this.getThreadGroup();
      this.workerRunnable = f;
   }

   @Override
   public void run() {
      // Installs the same reference that close() updates, so marking the worker bad takes effect
      // on this thread's later checks.
      ExecutionContext.domainPerThread.set(domainOfWorker);
      workerRunnable.run();
   }

   /**
    * Stops all threads of the worker's thread group, holding the class loader lock
    * while doing so if it could be acquired within the timeout.
    */
   public void close() {
      boolean userClassLoaderLocked;
      try {
         userClassLoaderLocked = ClassLoaderLock.acquire(
                 classLoaderLockTimeoutInMillis
         );
      } catch (InterruptedException e) {
         // An interrupted wait counts as not acquired, and the threads are still stopped.
         userClassLoaderLocked = false;
      }
      try {
         // Disable any further user code running on this thread
         domainOfWorker.set(ThreadDomain.USER_CODE_BAD);

         // Stop every thread in the worker's thread group
         final ThreadGroup tg = this.threadGroup;
         assert tg != null;

         final Object[] arguments = {
                 this.getId(),
                 this.getName(),
                 tg.getName(),
                 tg.activeGroupCount()
         };
         // The domain was set to USER_CODE_BAD first, so code in these threads is rejected by the
         // security manager while they are being stopped.
         tg.stop();
      } finally {
         if (userClassLoaderLocked) {
            // The lock is released only if it was acquired.
            ClassLoaderLock.release();
         }
      }
   }

   public static long getClassLoaderLockTimeoutMillis() {
      return classLoaderLockTimeoutInMillis;
   }

   public static void setClassLoaderLockTimeoutMillis(long classLoaderLockTimeoutMillis) {
      classLoaderLockTimeoutInMillis = classLoaderLockTimeoutMillis;
   }
}
