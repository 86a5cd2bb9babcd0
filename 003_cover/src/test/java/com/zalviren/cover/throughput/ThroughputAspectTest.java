package com.zalviren.cover.throughput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThroughputAspectTest {

  private final AtomicInteger calls = new AtomicInteger();

  @ThroughputLimited
  void limitedCall() {
    calls.incrementAndGet();
  }

  @Test
  void burstBeyondTheWindowIsHeldBack() throws Exception {
    // 200 calls a window pass, the first one past them takes the limiter's free permit, and the
    // next one waits 20 seconds for its permit
    Thread burst = new Thread(() -> {
      for (int i = 0; i < 202; i++) {
        limitedCall();
      }
    });
    burst.setDaemon(true);
    burst.start();

    long deadline = System.currentTimeMillis() + 10_000;
    while (calls.get() < 201 && System.currentTimeMillis() < deadline) {
      Thread.sleep(10);
    }
    assertEquals(201, calls.get());
    Thread.sleep(1_000);

    assertEquals(201, calls.get());
    assertTrue(burst.isAlive());
  }
}
