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
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/** Utility class for common operations on collections. */
public class CollectionUtils {

  /** Zip two lists together into a single list of pairs where each pair
   * consists of one element from the left and one from the right. The
   * two lists must be of the same size.
   * @param <T> Left item type
   * @param <U> Right item type
   * @param left The left list
   * @param right The right list
   * @return Resulting list of pairs
   */
  public static <T, U> List<Pair<T, U>> zip(List<T> left, List<U> right) {
    // The size check comes first so the lockstep loop below never calls next on an exhausted right
    // iterator.
    if (left.size() != right.size()) {
      throw new IllegalArgumentException("The lists must be the same size to zip them.");
    }
    List<Pair<T, U>> result = new java.util.ArrayList<>();
    Iterator<T> itLeft = left.listIterator();
    Iterator<U> itRight = right.listIterator();
    // Only the left iterator is tested, because equal sizes guarantee the right one has a matching
    // element.
    while (itLeft.hasNext()) {
      result.add(Pair.of(itLeft.next(), itRight.next()));
    }
    return result;
  }

  /** Append one or more additional items at the end of a list.
   * @param list The original list.
   * @param items Items to append to it.
   * @param <T> The generic type of the list.
   * @return The new list with additional items.
   */
  public static <T> List<T> append(List<? extends T> list, T... items) {
    // Always builds a new list and leaves the input list unmodified.
    return Stream.concat(list.stream(), Stream.of(items)).collect(Collectors.toList());
  }

  /** Puts the given item at the start of the list.
   * @param item Item to add to the list.
   * @param list List to add item to.
   * @param <T> The generic type of the list.
   * @return The new list with additional initial item.
   */
  public static <T> List<T> prepend(T item, List<T> list) {
    return Stream.concat(Stream.of(item), list.stream()).collect(Collectors.toList());
  }

  /** Get last element of list.
   * @param list The list instance.
   * @return The last element of list.
   */
  public static <T> T last(List<T> list) {
    // An empty list throws IndexOutOfBoundsException here because the index becomes -1.
    return list.get(list.size() - 1);
  }

  /** Sets the last element of list.
   * @param list The list instance.
   * @param item The new item assigned to the last list element.
   * @return The existing item that was previously assigned to the list element.
   *    Note that this is the same as in List.set.
   */
  public static <T> T setLast(List<T> list, T item) {
    // Same rule as last: an empty list throws because the index becomes -1.
    return list.set(list.size() - 1, item);
  }

  /** Create a map from a collection of keys with nothing in the values.
   * @param <T> The generic type of the collection and the keys.
   * @param collection The collection of keys.
   * @return A map containing the keys in the collection with Void values.
   */
  public static <T> Map<T, Void> keysToMap(Collection<T> collection) {
    Map<T, Void> map = new LinkedHashMap<>();
    // Duplicate keys collapse into one entry that keeps its first-seen position. Every value is
    // null because Void has no instances.
    collection.forEach(el -> map.put(el, null));
    return map;
  }

  /** Helper method to translate possibly null varargs into a list.
   * @param <T> The type of the list.
   * @param items Possibly null or empty array of items to convert to a list.
   * @return List containing items, or empty list for null and empty.
   */
  public static <T> List<T> asListOrEmpty(@Nullable final T[] items) {
    if (items != null && items.length != 0) {
      // Arrays.asList gives a fixed-size view backed by the array, so writes through it change the
      // caller's array, and add or remove throws.
      return Arrays.asList(items);
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Filters the given list and returns the list as is if the filter excludes all items.
   *
   * @param items The list of items to filter
   * @param filter The filter to apply
   * @param <T> The type of items to be filtered
   * @return A filtered sub list unless that's empty in which case return all of the original list
   */
  public static <T> List<T> filterOrKeep(List<T> items, Predicate<T> filter) {
    List<T> filteredList = items.stream().filter(filter).collect(Collectors.toList());
    // When nothing passes, the caller's own list is returned rather than a copy. That includes an
    // empty input list.
    return filteredList.isEmpty() ? items : filteredList;
  }

  /**
   *
   * @param classifier function to get grouping key
   * @param items set of items to be grouped
   * @param <T> type of items to be grouped
   * @param <K> type of grouping key
   * @return a map containing each unique value from the classifier function
   *         mapped to the set of items in which it appears
   */
  public static <T, K> Map<K, Set<T>> groupBy(Function<T, K> classifier, Set<T> items) {
    Map<K, Set<T>> grouped = new LinkedHashMap<>();
    for (T item : items) {
      K key = classifier.apply(item);
      // Each group is created once, on its first item. The LinkedHashMap and LinkedHashSet keep
      // the iteration order of items.
      Set<T> groupedVals = grouped.computeIfAbsent(key, (ignored) -> new LinkedHashSet<>());
      groupedVals.add(item);
    }
    return grouped;
  }

  /**
   * Creates a Stream of Lists which make up the powerset of the original
   * list. That is, a stream of all possible sublists (sets) of the original
   * list.
   *
   * @param list
   *          A list of items
   * @return The powerset
   */
  public static <T> Stream<List<T>> powerSet(final List<T> list) {
    // Limits the list to Integer.SIZE less one to ensure that
    // the set size can be represented as an int.
    final int maxSize = Integer.SIZE - 1;
    if (list.size() > maxSize) {
      throw new IllegalArgumentException("list is too long");
    }
    return LongStream.range(0,
        // 2 ^ size(list) but using a long
        1L << list.size()).mapToObj(setIx -> {
          final List<T> entry = new ArrayList<>();
          for (int ix = 0; ix < list.size(); ix++) {
            // The list is read only when the stream is consumed, so changes to it before then show
            // up in the subsets.
            if ((setIx & (1l << ix)) != 0) {
              entry.add(list.get(ix));
            }
          }
          return entry;
        });
  }
}
