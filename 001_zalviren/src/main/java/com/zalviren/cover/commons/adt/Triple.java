package com.zalviren.cover.commons.adt;

import java.util.Objects;

/** Three values held together, like {@link Pair}; any of them may be null. */
public final class Triple<T1, T2, T3> {

  public final T1 first;

  public final T2 second;

  public final T3 third;

  private Triple(final T1 first, final T2 second, final T3 third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  public static <T1, T2, T3> Triple<T1, T2, T3> of(final T1 first, final T2 second, final T3 third) {
    return new Triple<>(first, second, third);
  }

  @Override
  public int hashCode() {
    return Objects.hash(first, second, third);
  }

  @Override
  public boolean equals(final Object obj) {
    if (!(obj instanceof Triple)) {
      return false;
    }
    final Triple<?, ?, ?> other = (Triple<?, ?, ?>) obj;
    return Objects.equals(first, other.first)
        && Objects.equals(second, other.second)
        && Objects.equals(third, other.third);
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ", " + third + ")";
  }
}
