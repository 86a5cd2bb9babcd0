package com.zalviren.cover.commons.stream;

import com.zalviren.assertion.generator.core.License;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Datatypes and utility methods for dealing with streams, and a subscription license type with an
 * optional expiry date.
 */

public class Subscription implements License.Type {
  /** Collects values into a LinkedHashSet. */
  public static <T> Collector<T, ?, Set<T>> toLinkedSet() {
    // Keeps first-seen order and drops later duplicates.
    return Collectors.toCollection(LinkedHashSet::new);
  }

  /** Maps values into keys and values of a LinkedHashMap, keeping the first value for duplicate keys. */
  public static <T, K, U> Collector<T, ?, LinkedHashMap<K, U>> toLinkedHashMap(
      Function<? super T, ? extends K> keyMapper,
      Function<? super T, ? extends U> valueMapper) {
    // Collectors.toMap throws NullPointerException when a mapped value is null.
    return Collectors.toMap(
        keyMapper,
        valueMapper,
        (l, r) -> l,
        LinkedHashMap::new);
  }

  /** Maps values into keys and values of a LinkedHashMap, merging values of duplicate keys. */
  public static <T, K, U> Collector<T, ?, LinkedHashMap<K, U>> toLinkedHashMapMerging(
      Function<? super T, ? extends K> keyMapper,
      Function<? super T, ? extends U> valueMapper,
      BinaryOperator<U> mergeFunction) {
    return Collectors.toMap(
        keyMapper,
        valueMapper,
        mergeFunction,
        LinkedHashMap::new);
  }

  /** Maps values into keys and values of a TreeMap, keeping the first value for duplicate keys. */
  public static <T, K, U> Collector<T, ?, TreeMap<K, U>> toTreeMap(
      Function<? super T, ? extends K> keyMapper,
      Function<? super T, ? extends U> valueMapper) {
    // Keys use natural ordering, so they must be non-null and mutually Comparable.
    return Collectors.toMap(
        keyMapper,
        valueMapper,
        (l, r) -> l,
        TreeMap::new);
  }

  /**
   * Maps values into keys onto sums of values into a TreeMap.
   */
  public static <T, K> Collector<T, ?, TreeMap<K, Long>> toSummedTreeMap(
      Function<? super T, ? extends K> keyMapper, Function<? super T, Long> valueMapper) {
    // Values for equal keys are added, so (a,3) and (a,4) give a=7. Sums wrap silently on long
    // overflow.
    return Collectors.toMap(
        keyMapper,
        valueMapper,
        Long::sum,
        TreeMap::new);
  }

  /**
   * Maps values into keys onto the concatenation of values into a LinkedHashMap.
   */
  public static <T, K, V> Collector<T, ?, LinkedHashMap<K, List<V>>> toConcatenatedMap(
      Function<? super T, ? extends K> keyMapper,
      Function<? super T, List<V>> valueMapper) {
    // For equal keys, the earlier list comes first in the combined one.
    return Collectors.toMap(
        keyMapper,
        valueMapper,
        (l, r) -> Stream.concat(l.stream(), r.stream()).collect(Collectors.toList()),
        LinkedHashMap::new);
  }

  /**
   * Collects values into an optional list, containing all the values iff all elements are present.
   */
  public static <T> Collector<Optional<T>, ?, Optional<List<T>>> toOptionalList() {
    // [1, 2] gives Optional[[1, 2]], [1, empty, 2] gives empty, and an empty stream gives an
    // Optional holding an empty list.
    return AllPresentCollector.INSTANCE;
  }

  static final class PresenceAccumulator<T> {
    /**
     * null marks that an absent value was seen. Once null, it stays null.
     */
    @Nullable private List<T> values = new ArrayList<>();

    private PresenceAccumulator() {}

    /**
     * Returns the sequence of values iff all so-far accumulated values are present, or absent, if
     * at least one input value wasn't.
     */
    public final Optional<List<T>> getValues() {
      return Optional.ofNullable(values);
    }

    public final void add(Optional<T> value) {
      // After an absent value, all later values are ignored.
      if (values == null) {
        return;
      }

      if (value.isPresent()) {
        values.add(value.get());
      } else {
        // At least one absent value has been seen, so release the values and return an empty
        // Optional for the final result.
        values = null;
      }
    }

    public final PresenceAccumulator<T> merge(PresenceAccumulator<T> h) {
      // Absence on either side makes the merge absent. Otherwise the right values follow the left
      // to keep order.
      if (values != null) {
        if (h.values == null) {
          values = null;
        } else {
          values.addAll(h.values);
        }
      }
      return this;
    }
  }

  @SuppressWarnings("unchecked")
  static final class AllPresentCollector<T>
      implements Collector<Optional<T>, PresenceAccumulator<T>, Optional<List<T>>> {
    /**
     * One raw, stateless instance serves every element type, hence the unchecked suppression.
     */
    public static final Collector INSTANCE = new AllPresentCollector<>();

    private AllPresentCollector() {}

    @Override
    public final Supplier<PresenceAccumulator<T>> supplier() {
      return PresenceAccumulator::new;
    }

    @Override
    public final BiConsumer<PresenceAccumulator<T>, Optional<T>> accumulator() {
      return PresenceAccumulator::add;
    }

    @Override
    public final BinaryOperator<PresenceAccumulator<T>> combiner() {
      return PresenceAccumulator::merge;
    }

    @Override
    public final Function<PresenceAccumulator<T>, Optional<List<T>>> finisher() {
      return PresenceAccumulator::getValues;
    }

    @Override
    public final Set<Collector.Characteristics> characteristics() {
      // Not IDENTITY_FINISH, because the finisher turns the accumulator into an Optional.
      return EnumSet.noneOf(Characteristics.class);
    }
  }

  /**
   * null means no expiry: never expired, and toString omits the date.
   */
  @Nullable private ZonedDateTime expiry;

  private Subscription() {}

  public Subscription(ZonedDateTime expiry) {
    this.expiry = expiry;
  }

  @Override
  public String toString() {
    String str = " is a subscription";
    if (expiry != null) {
      if (this.isExpired()) {
        // The date is printed in the expiry's own zone.
        str += " and expired on " + expiry.format(DateTimeFormatter.ISO_LOCAL_DATE);
      } else {
        str += " and expires on " + expiry.format(DateTimeFormatter.ISO_LOCAL_DATE);
      }
    }
    return str;
  }

  public boolean isExpired() {
    if (expiry != null) {

      ZonedDateTime now = ZonedDateTime.now();
      // Compares instants, so at exactly the expiry instant the subscription is not yet expired.
      return now.isAfter(expiry);

    } else {
      return false;
    }
  }
}
