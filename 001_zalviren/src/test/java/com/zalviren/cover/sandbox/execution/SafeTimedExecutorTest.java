package com.zalviren.cover.sandbox.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class SafeTimedExecutorTest {

  /** What the guard last caught. */
  private final AtomicReference<Exception> caught = new AtomicReference<>();

  /** A guard that turns every failure into the fallback. */
  private <T> ExceptionHandler<T> guard() {
    return (task, fallback) -> {
      try {
        return task.call();
      } catch (Exception e) {
        caught.set(e);
        return fallback;
      }
    };
  }

  @Test
  void runPastItsLimitIsStoppedAndGivesTheFallback() throws InterruptedException {
    final CountDownLatch stopped = new CountDownLatch(1);

    final String result = SafeTimedExecutor.run(200, () -> {
      try {
        while (true) {
          Thread.sleep(10);
        }
      } catch (InterruptedException e) {
        stopped.countDown();
        throw e;
      }
    }, guard(), "fallback");

    assertEquals("fallback", result);
    assertInstanceOf(TimeoutException.class, caught.get());
    assertEquals(String.format("%.3f", 0.2), caught.get().getMessage());
    assertTrue(stopped.await(5, TimeUnit.SECONDS), "the overrunning user code was not stopped");
  }

  @Test
  void runWithinItsLimitGivesItsValueFromAUserCodeThreadOrItsException() {
    assertEquals(ThreadDomain.USER_CODE_GOOD,
        SafeTimedExecutor.run(5000, ExecutionContext::classifyCurrentThread, guard(), null));
    assertEquals(ThreadDomain.CODE_UNDER_OUR_CONTROL, ExecutionContext.classifyCurrentThread());

    final String result = SafeTimedExecutor.run(5000, () -> {
      throw new IOException("user failure");
    }, guard(), "fallback");

    assertEquals("fallback", result);
    assertInstanceOf(ExecutionException.class, caught.get());
    assertEquals("user failure", caught.get().getCause().getMessage());
  }
}
