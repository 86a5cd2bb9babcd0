package com.zalviren.cover.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.combiner.util.ResourceReleaser;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TaskRunnerTest {

  @Test
  void runsEveryTaskWithBoundedParallelismAndReportsFailures() {
    int parallelism = ResourceReleaser.defaultParallelism();
    ExecutorService pool = Executors.newFixedThreadPool(parallelism * 3);
    try {
      List<String> errors = new CopyOnWriteArrayList<>();
      TaskRunner runner = new TaskRunner((description, e) -> errors.add(description));
      AtomicInteger running = new AtomicInteger();
      AtomicInteger mostRunning = new AtomicInteger();
      AtomicInteger done = new AtomicInteger();
      int tasks = parallelism * 3;
      for (int i = 0; i < tasks; i++) {
        runner.submit(() -> CompletableFuture.runAsync(() -> {
          mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
          try {
            Thread.sleep(20);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
          running.decrementAndGet();
          done.incrementAndGet();
        }, pool), "task " + i);
      }
      runner.submit(() -> CompletableFuture.failedFuture(new IllegalStateException()), "failing");

      runner.awaitAll();

      assertEquals(tasks, done.get());
      assertTrue(mostRunning.get() <= parallelism, "at most " + parallelism + " at once");
      assertEquals(List.of("failing"), errors);
    } finally {
      pool.shutdownNow();
    }
  }
}
