package com.zalviren.cover.commons.adt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map with a list value to support multiple objects associated with
 * the same key.
 *
 * @param <K> Key type
 * @param <V> Value type
 */
public final class MultiMap<K, V> {

  /**
   * LinkedHashMap keeps keys in first-insertion order.
   */
  private final Map<K, List<V>> map = new LinkedHashMap<>();

  /**
   * Retrieve the value for a key, could be null
   *
   * @param key Key
   * @return Null or a value
   */
  public final List<V> get(K key) {
    // Returns the stored list itself, so changes to it change the map.
    return map.get(key);
  }

  /**
   * Retrieve the non-null value for a key. If no entry of the key exists an
   * empty list is returned.
   *
   * @param key Key.
   * @return List of values for key. Empty if no map exists.
   */
  public final List<V> getOrEmpty(K key) {
    List<V> list = get(key);
    // The empty list for a missing key is not stored, so adding to it leaves the map unchanged.
    return list == null ? new ArrayList<>() : list;
  }

  /**
   * Get the underlying Map.
   *
   * @return Map from each key to its list of values
   */
  public final Map<K, List<V>> asMap() {
    // The live map, not a copy; changes write through.
    return map;
  }

  /**
   * Add a value to the list of values for the key.
   *
   * @param key Map key
   * @param value Value.
   */
  public final void put(K key, V value) {
    List<V> list = map.get(key);
    if (list != null) {
      // Duplicate values are kept, so the same value can appear more than once under a key.
      list.add(value);
    } else {
      list = new ArrayList<>();
      list.add(value);
      map.put(key, list);
    }
  }

  /**
   * Add a bunch of values for the same key.
   *
   * @param key Key
   * @param value Values
   */
  public final void putAll(K key, Collection<? extends V> value) {
    List<V> list = map.get(key);
    if (list != null) {
      list.addAll(value);
    } else {
      // An empty collection still creates the key with an empty list, so containsKey then returns
      // true.
      map.put(key, new ArrayList<>(value));
    }
  }

  /**
   * Does the map contain a mapping with the given key.
   *
   * @param key Key to search for
   * @return True if such a map exists.
   */
  public final boolean containsKey(K key) {
    return this.map.containsKey(key);
  }

  /** Remove all entries in the map. */
  public final void clear() {
    map.clear();
  }
}
