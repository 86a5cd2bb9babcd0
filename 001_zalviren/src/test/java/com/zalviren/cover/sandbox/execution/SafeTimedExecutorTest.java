package com.zalviren.cover.sandbox.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.limitation.SandboxingPolicyViolationMessage;
import com.zalviren.cover.message.limitation.TimeoutInArrangeOrActSectionMessage;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * User code run as the engine runs it: on a worker thread with a time limit, guarded by
 * {@link WrapExceptionsInBaseException}.
 */
class SafeTimedExecutorTest {

  @Test
  void runPastItsLimitIsStoppedAndReportedAsATimeout() throws InterruptedException {
    final CountDownLatch stopped = new CountDownLatch(1);

    final BaseException timeout = assertThrows(BaseException.class,
        () -> SafeTimedExecutor.run(200, () -> {
          try {
            while (true) {
              Thread.sleep(10);
            }
          } catch (InterruptedException e) {
            stopped.countDown();
            throw e;
          }
        }, WrapExceptionsInBaseException::run, null));

    final TimeoutInArrangeOrActSectionMessage message =
        assertInstanceOf(TimeoutInArrangeOrActSectionMessage.class, timeout.getBaseMessage());
    assertEquals("0.2", message.timeout);
    assertTrue(stopped.await(5, TimeUnit.SECONDS), "the overrunning user code was not stopped");
  }

  @Test
  void aCallerInterruptedWhileWaitingStillStopsTheWorker() throws InterruptedException {
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch stopped = new CountDownLatch(1);
    final Thread caller = Thread.currentThread();
    new Thread(() -> {
      try {
        started.await();
        caller.interrupt();
      } catch (InterruptedException e) {
        // The test ends without interrupting.
      }
    }).start();

    // The wait ends with the interrupt, or with the clean-up's error where the sandbox's rules
    // cannot be read (as in this build).
    assertThrows(Throwable.class,
        () -> WorkerThread.callWorkerThread(getClass().getClassLoader(), () -> {
          started.countDown();
          try {
            Thread.sleep(60_000);
          } catch (InterruptedException e) {
            stopped.countDown();
          }
          return null;
        }));
    assertTrue(stopped.await(5, TimeUnit.SECONDS), "the worker was left running");
  }

  @Test
  void runWithinItsLimitGivesItsValueFromAUserCodeThreadOrItsFailure() {
    assertEquals(ThreadDomain.USER_CODE_GOOD, SafeTimedExecutor.run(5000,
        ExecutionContext::classifyCurrentThread, WrapExceptionsInBaseException::run, null));
    assertEquals(ThreadDomain.CODE_UNDER_OUR_CONTROL, ExecutionContext.classifyCurrentThread());

    final BaseException failure = assertThrows(BaseException.class,
        () -> SafeTimedExecutor.run(5000, () -> {
          throw new IOException("user failure");
        }, WrapExceptionsInBaseException::run, null));

    assertInstanceOf(UnexpectedMessage.class, failure.getBaseMessage());
    assertTrue(failure.getMessage().contains("user failure"), failure.getMessage());

    // A call the sandbox forbids is reported as the policy's violation, not as unexpected.
    final BaseException violation =
        new BaseException(new SandboxingPolicyViolationMessage("exit forbidden"));
    assertSame(violation, assertThrows(BaseException.class,
        () -> SafeTimedExecutor.run(5000, () -> {
          throw new ForbiddenByPolicyException(violation);
        }, WrapExceptionsInBaseException::run, null)));
  }
}
