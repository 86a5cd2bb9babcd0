package com.zalviren.cover.commons.function;

import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * A consumer that keeps the value it was last given, so a caller can hand it to a push-style API
 * (such as {@code Spliterator.tryAdvance}) and read the value afterwards.
 *
 * @param <T> the type of the value
 */
public final class ResultConsumer<T> implements Consumer<T> {
  @Nullable private T value;

  @Override
  public void accept(T value) {
    this.value = value;
  }

  /**
   * Returns the value last accepted.
   *
   * @return the value, or null if none was accepted yet.
   */
  @Nullable
  public T get() {
    return value;
  }
}
