package com.zalviren.cover.commons.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;

class MemoizerTest {

  /** A proxy factory that finds nothing (null) is asked once, not on every use. */
  @Test
  void valueIsComputedOnceEvenWhenNull() {
    AtomicInteger calls = new AtomicInteger();
    Supplier<Object> proxy = Suppliers.memoize(() -> { calls.incrementAndGet(); return null; });
    assertNull(proxy.get());
    assertNull(proxy.get());
    assertEquals(1, calls.get());
  }

  @Test
  void failureIsNotCached() {
    AtomicInteger calls = new AtomicInteger();
    Supplier<String> value =
        Memoizer.memoize(
            () -> {
              if (calls.incrementAndGet() == 1) {
                throw new IllegalStateException("index not ready");
              }
              return "ready";
            });
    assertThrows(IllegalStateException.class, value::get);
    assertEquals("ready", value.get());
    assertEquals("ready", value.get());
    assertEquals(2, calls.get());
  }
}
