/*
 * Collects a stream of Optionals into a read-only list of the present values in encounter order.
 * For example, [Optional.of(a), Optional.empty(), Optional.of(b)] gives [a, b].
 */
package com.zalviren.cover.commons.stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Collector that removes all absent elements from optionals and unwraps
 * the remaining values.
 *
 * @param <T>  the element type of the resulting list
 */
@SuppressWarnings("WeakerAccess")
public final class OptionalListCollector<T>
    implements Collector<Optional<T>, List<T>, List<T>> {

  @Override
  public final Supplier<List<T>> supplier() {
    return ArrayList::new;
  }

  @Override
  public final BiConsumer<List<T>, Optional<T>> accumulator() {
    // Empty optionals are skipped. A null element throws NullPointerException.
    return (list, value) -> value.ifPresent(list::add);
  }

  @Override
  public final BinaryOperator<List<T>> combiner() {
    // Builds a fresh list with left before right, which keeps encounter order in parallel streams.
    return (left, right) -> Stream.concat(left.stream(), right.stream()).collect(Collectors.toList());
  }

  @Override
  public final Function<List<T>, List<T>> finisher() {
    // Wraps the result so callers cannot modify it.
    return Collections::unmodifiableList;
  }

  @Override
  public final Set<Characteristics> characteristics() {
    // IDENTITY_FINISH is not declared, so the finisher always runs. UNORDERED and CONCURRENT are
    // also absent, so order is kept and containers are not shared between threads.
    return Collections.emptySet();
  }
}
