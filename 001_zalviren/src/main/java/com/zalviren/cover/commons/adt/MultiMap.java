package com.zalviren.cover.commons.adt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A map of lists, handling the annoying details of dealing with keys not existing,
 * @param <K> The type of the key
 * @param <V> The type of the values
 */
public final class MultiMap<K, V> {
  /**
   * LinkedHashMap keeps keys in the order they were first added, so iterating asMap sees keys in
   * first-put order.
   */
  private final Map<K, List<V>> entries = new LinkedHashMap<>();

  /**
   * Returns null for a key that was never added, not an empty list.
   */
  public final List<V> get(K key) {
    return entries.get(key);
  }

  /**
   * The empty list for a missing key is new and not stored, so adding to it leaves this map
   * unchanged.
   */
  public final List<V> getOrEmpty(K key) {
    final List<V> values = get(key);
    return values != null ? values : new ArrayList<>();
  }

  /**
   * Returns the live backing map, so changes made through it change this multimap.
   */
  public final Map<K, List<V>> asMap() {
    return entries;
  }

  /** Add a value to a key's list, if needed, creating a new list as necessary.
   * @param key The key whose value list we want to add the value to.
   * @param value Value to add to the key's value list.
   */
  public final void put(K key, V value) {
    final List<V> values = entries.get(key);
    if (values != null) {
      values.add(value);
    } else {
      final List<V> newValues = new ArrayList<>();
      newValues.add(value);
      entries.put(key, newValues);
    }
  }

  /** Put multiple values into a key's list, creating a list if required.
   * @param key The key whose value list we want to add the value to.
   * @param values The list of values to append to the key's value list.
   */
  public final void putAll(K key, Collection<? extends V> values) {
    final List<V> v = entries.get(key);
    if (v != null) {
      v.addAll(values);
    } else {
      // Copies the values so later changes to the caller's collection don't reach this map. An
      // empty collection still creates the key with an empty list.
      entries.put(key, new ArrayList<>(values));
    }
  }

  /** Tests that the lookup table has an entry for the given key.
   * @param key Key to search for.
   * @return true if entries contains key, else false.
   */
  public final boolean containsKey(K key) {
    return entries.containsKey(key);
  }

  /** Removes every key and its values. */
  public final void clear() {
    entries.clear();
  }
}
