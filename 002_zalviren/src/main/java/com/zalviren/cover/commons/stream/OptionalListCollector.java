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
 * A {@link Collector} for {@link Stream#collect(Collector)} that accepts a stream of {@link
 * Optional} values and returns an unmodifiable list of all present values, silently ignoring
 * absent values.
 */
public final class OptionalListCollector<T> implements Collector<Optional<T>, List<T>, List<T>> {
  @Override
  public final Supplier<List<T>> supplier() {
    return ArrayList::new;
  }

  @Override
  public final BiConsumer<List<T>, Optional<T>> accumulator() {
    // Absent values are skipped, so the result may be shorter than the stream.
    return (acc, el) -> el.ifPresent(acc::add);
  }

  @Override
  public final BinaryOperator<List<T>> combiner() {
    // The left partial list comes first, which keeps encounter order.
    return (l, r) -> Stream.concat(l.stream(), r.stream()).collect(Collectors.toList());
  }

  @Override
  public final Function<List<T>, List<T>> finisher() {
    // The result is read-only. No IDENTITY_FINISH is declared, so this step always runs.
    return Collections::unmodifiableList;
  }

  @Override
  public final Set<Characteristics> characteristics() {
    return Collections.emptySet();
  }
}
