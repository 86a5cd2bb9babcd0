package com.zalviren.cover.cancellation;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.api.Analysis;
import com.zalviren.cover.preparation.PreparationTask;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CancelAspectTest {

  @Test
  void cancelledTaskThrowsFromItsCancellableMethod() throws Exception {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      PreparationTask task =
          new PreparationTask(executor, new Analysis(List.of("project"), false), null, null);
      PreparationTask other =
          new PreparationTask(executor, new Analysis(List.of("project"), false), null, null);
      assertNotNull(task.run());

      CancelAspect.aspectOf().markCancelled(task);

      assertThrows(CancellationException.class, task::run);
      // only the marked task is cancelled
      assertNotNull(other.run());
    } finally {
      executor.shutdownNow();
    }
  }

  @Test
  void tokenInterruptsRegisteredThreadsAndRefusesLaterOnes() throws Exception {
    CancelToken token = new CancelToken();
    CountDownLatch registered = new CountDownLatch(1);
    CountDownLatch interrupted = new CountDownLatch(1);
    Thread worker = new Thread(() -> {
      try (CancelToken.Registration registration = token.register()) {
        registered.countDown();
        Thread.sleep(10_000);
      } catch (InterruptedException e) {
        interrupted.countDown();
      }
    });
    worker.start();
    assertTrue(registered.await(5, TimeUnit.SECONDS));

    token.cancel();

    assertTrue(interrupted.await(5, TimeUnit.SECONDS));
    assertThrows(CancellationException.class, token::register);
    worker.join();
  }
}
