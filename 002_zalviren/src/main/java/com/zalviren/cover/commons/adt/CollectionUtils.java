package com.zalviren.cover.commons.adt;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/** Utility class for common operations on collections. */
public class CollectionUtils {

  public CollectionUtils() {}

  /**
   * @param list1 list of left elements
   * @param list2 list of right elements
   * @return list of pairs with same size as inputs
   */
  public static <T, U> List<Pair<T, U>> zip(List<T> list1, List<U> list2) {
    // Sizes are checked first, so no partial result is built; [a, b] zipped with [1, 2] gives [(a,
    // 1), (b, 2)].
    if (list1.size() != list2.size()) {
      throw new IllegalArgumentException("The lists must be the same size to zip them.");
    }
    List<Pair<T, U>> result = new ArrayList<>();
    Iterator<T> iter1 = list1.listIterator();
    Iterator<U> iter2 = list2.listIterator();
    while (iter1.hasNext()) {
      result.add(Pair.of(iter1.next(), iter2.next()));
    }
    return result;
  }

  /**
   * Append the given `items` to the end of the given `list`.
   *
   * <p>The returned list is a new list and will therefore survive changes to the original list.
   * However, it also entails copying the entire list.
   *
   * @param list The list to append to
   * @param items The elements to append
   * @return A list with length = `list.size() + items.length`
   */
  public static <T> List<T> append(List<? extends T> list, T... items) {
    // With no items this returns a copy of the list.
    return Stream.concat(list.stream(), Stream.of(items)).collect(Collectors.toList());
  }

  /**
   * Prepend the given {@code item} to given {@code list}.
   *
   * @param item The item to prepend
   * @param list The list to prepend to
   * @param <T> The type of the item
   * @return A list with length = {@code list.size() + 1}
   */
  public static <T> List<T> prepend(T item, List<T> list) {
    return Stream.concat(Stream.of(item), list.stream()).collect(Collectors.toList());
  }

  /**
   * @param list the list to get the last element
   * @param <T> the type of the element
   * @return the last element of the list
   */
  public static <T> T last(List<T> list) {
    // An empty list throws IndexOutOfBoundsException, because the index is -1.
    return list.get(list.size() - 1);
  }

  /**
   * Set the last item in a list.
   *
   * @param list The list to set
   * @param value The element to set as last element
   * @param <T> The type of the elements
   * @return The element that was originally there
   */
  public static <T> T setLast(List<T> list, T value) {
    // Like last, this throws on an empty list; the list is changed in place.
    return list.set(list.size() - 1, value);
  }

  /**
   * Convert a collection to a map with {@code null} values to mimic a set.
   *
   * @param values Collection to take values from.
   * @return Map with keys from `values` and {@code null} values.
   */
  public static <T> Map<T, Void> toKeyMap(Collection<T> values) {
    // LinkedHashMap keeps the iteration order of the input.
    Map<T, Void> valueMap = new LinkedHashMap<>();
    // Duplicate values collapse into one key, and the first occurrence fixes its position.
    values.forEach(v -> valueMap.put(v, null));
    return valueMap;
  }

  /**
   * Returns safe list from array of elements.
   *
   * @param elements array of elements
   * @param <T> element type
   * @return list if {@code elements} is non null and not empty otherwise
   *     returns empty list
   */
  public static <T> List<T> nullSafeList(@Nullable T[] elements) {
    // The non-empty result is fixed-size and backed by the array, so set writes through to the
    // array. The empty result is immutable.
    return elements == null || elements.length == 0 ? Collections.emptyList() : Arrays.asList(elements);
  }

  /**
   * Filter the given {@code list} with the given {@code predicate}; if no element matches, return
   * the original list.
   *
   * @param list list to apply filter/default
   * @param predicate condition on list elements to apply
   * @param <T> list type
   * @return filtered list or original if empty
   */
  public static <T> List<T> filterOrOriginal(List<T> list, Predicate<T> predicate) {
    List<T> filtered = list.stream().filter(predicate).collect(Collectors.toList());
    // Returns the same list instance when nothing matches, and a new list otherwise.
    return filtered.isEmpty() ? list : filtered;
  }

  /**
   * Group elements from a {@link Set} into separate {@link Set}s based on the value of a given key.
   *
   * <p>The original {@link Set} is not modified.
   *
   * @param key Function that keys elements
   * @param elements list of elements to group
   * @param <T> type the elements
   * @param <K> type of the key
   * @return map of key to sets of elements in the original list with that key
   */
  public static <T, K> Map<K, Set<T>> groupBy(Function<T, K> key, Set<T> elements) {
    Map<K, Set<T>> grouped = new LinkedHashMap<>();
    for (T element : elements) {
      K klass = key.apply(element);
      // Keys keep first-seen order, and each group keeps the encounter order of the input set.
      grouped.computeIfAbsent(klass, k -> new LinkedHashSet<>()).add(element);
    }
    return grouped;
  }

  /**
   * Get a {@link Stream} for the set of subsets of a list of elements.
   *
   * <p>The power set of list represented as elements [0, 1, 2] is a list of length 8 (2^3) that
   * can be represented as binary numbers between 0 and 2^3:
   *
   * i.e.
   *
   * <pre>
   * 0 -> []
   * 1 -> [0]
   * 2 -> [1]
   * 3 -> [0, 1]
   * 4 -> [2]
   * 5 -> [0, 2]
   * 6 -> [1, 2]
   * 7 -> [0, 1, 2]
   * </pre>
   *
   * That is why the list length is limited to 31, so the list of subsets can still be addressed by
   * an int.
   *
   * @param list list of elements for which the power set has the be calculated.
   * @param <T> list element type
   * @return power set
   */
  public static <T> Stream<List<T>> powerSet(List<T> list) {
    // Longer lists are rejected before the shift below; for three elements 1 << 3 = 8 subsets.
    if (list.size() > 31) {
      throw new IllegalArgumentException("list is too long");
    }
    return LongStream.range(0, 1L << list.size())
        .mapToObj(
            i -> {
              List<T> out = new ArrayList<>();
              for (int j = 0; j < list.size(); j++) {
                // Bit j of i selects element j; i = 5 (binary 101) gives elements 0 and 2.
                if ((((long) i) & (1L << j)) != 0) {
                  out.add(list.get(j));
                }
              }
              return out;
            });
  }
}
