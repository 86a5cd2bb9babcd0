package com.zalviren.cover.throughput;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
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

  @Test
  void aSteadyStreamStartsANewWindowOnceTheWindowHasPassed() throws Exception {
    Constructor<WindowThrottle> limits =
        WindowThrottle.class.getDeclaredConstructor(long.class, long.class, double.class);
    limits.setAccessible(true);
    // 3 calls a 500 ms window, one call each 200 ms: never more than 3 in one window
    Throttle throttle = limits.newInstance(3L, 500L, 0.05);
    throttle.throttle();
    long start = System.currentTimeMillis();
    for (int i = 0; i < 5; i++) {
      Thread.sleep(200);
      throttle.throttle();
    }
    assertTrue(System.currentTimeMillis() - start < 10_000);
  }
}
