package com.zalviren.cover.commons.stream;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Collectors that give mutable results with a known type, and maps that keep the stream's order
 * and accept null values.
 */
public final class CollectorUtils {

  private CollectorUtils() {}

  /** Collects values into a mutable HashSet. */
  public static <T> Collector<T, ?, Set<T>> toSet() {
    return Collectors.toCollection(HashSet::new);
  }

  /** Collects values into a LinkedHashSet, keeping first-seen order and dropping duplicates. */
  public static <T> Collector<T, ?, Set<T>> toLinkedHashSet() {
    return Collectors.toCollection(LinkedHashSet::new);
  }

  /** Same as {@link #toLinkedHashSet()}. */
  public static <T> Collector<T, ?, Set<T>> toLinkedSet() {
    return toLinkedHashSet();
  }

  /**
   * Collects values into a mutable collection that keeps first-seen order; being a set, it drops
   * duplicates and can be passed where a Set or a Collection is wanted.
   */
  public static <T> Collector<T, ?, Set<T>> toCollection() {
    return toLinkedHashSet();
  }

  /**
   * Maps values into keys and values of a LinkedHashMap. A duplicate key throws
   * IllegalStateException; null values are kept.
   */
  public static <T, K, U> Collector<T, ?, Map<K, U>> toMap(
      Function<? super T, ? extends K> keyMapper,
      Function<? super T, ? extends U> valueMapper) {
    return toMap(keyMapper, valueMapper, (l, r) -> {
      throw new IllegalStateException("Duplicate values " + l + " and " + r);
    });
  }

  /**
   * Maps values into keys and values of a LinkedHashMap, merging the values of duplicate keys with
   * mergeFunction; null values are kept.
   */
  public static <T, K, U> Collector<T, ?, Map<K, U>> toMap(
      Function<? super T, ? extends K> keyMapper,
      Function<? super T, ? extends U> valueMapper,
      BinaryOperator<U> mergeFunction) {
    return Collector.<T, Map<K, U>>of(
        LinkedHashMap::new,
        (map, element) -> put(map, keyMapper.apply(element), valueMapper.apply(element), mergeFunction),
        (left, right) -> {
          right.forEach((key, value) -> put(left, key, value, mergeFunction));
          return left;
        });
  }

  /** {@link #toMap(Function, Function)} typed as the LinkedHashMap it gives. */
  public static <T, K, U> Collector<T, ?, LinkedHashMap<K, U>> toLinkedHashMap(
      Function<? super T, ? extends K> keyMapper,
      Function<? super T, ? extends U> valueMapper) {
    return Collectors.collectingAndThen(
        toMap(keyMapper, valueMapper), map -> (LinkedHashMap<K, U>) map);
  }

  private static <K, U> void put(Map<K, U> map, K key, U value, BinaryOperator<U> mergeFunction) {
    // containsKey rather than a null check on get, so null values are not taken for absent keys.
    if (map.containsKey(key)) {
      map.put(key, mergeFunction.apply(map.get(key), value));
    } else {
      map.put(key, value);
    }
  }
}
