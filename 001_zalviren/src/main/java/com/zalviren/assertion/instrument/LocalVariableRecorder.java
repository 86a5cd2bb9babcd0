package com.zalviren.assertion.instrument;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Holds, per thread, the values of the local variables an instrumented test method recorded at
 * its line. The instrumented code calls {@link #record}; the runner's thread takes them once.
 */
public final class LocalVariableRecorder {
  private static final ThreadLocal<Object[]> recorded = new ThreadLocal<>();

  private LocalVariableRecorder() {}

  /**
   * Called by instrumented code: the values in the order of the variables instrumented. A
   * collection, map or array is kept with its size at the line, as the test may change it after.
   */
  public static void record(Object[] values) {
    for (int i = 0; i < values.length; i++) {
      Object value = values[i];
      if (value instanceof Collection) {
        values[i] = new Sized(value, ((Collection<?>) value).size());
      } else if (value instanceof Map) {
        values[i] = new Sized(value, ((Map<?, ?>) value).size());
      } else if (value != null && value.getClass().isArray()) {
        values[i] = new Sized(value, Array.getLength(value));
      }
    }
    recorded.set(values);
  }

  /** A recorded collection, map or array and its size when it was recorded. */
  public static final class Sized {
    public final Object value;
    public final int size;

    Sized(Object value, int size) {
      this.value = value;
      this.size = size;
    }
  }

  /** This thread's recorded values, cleared; null when none were recorded since the last call. */
  @Nullable
  public static Object[] getResultsAndClear() {
    Object[] values = recorded.get();
    recorded.remove();
    return values;
  }
}
