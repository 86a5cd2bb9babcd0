package com.zalviren.cover.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map which stores a list of values for each key. The
 * list is initialized on add if it doesn't exist already.
 *
 * @param <K> The type of the key
 * @param <V> The type of the values stored at the keys
 */
public final class ListMultiMap<K, V> {
    private final Map<K, List<V>> map = new HashMap<>();

    /**
     * Getter for accessing the encapsulated map.
     */
    public Map<K, List<V>> getMap() {
        // Returns the live map, not a copy, so changes made through it are seen by this multimap.
        return map;
    }

    /**
     * Add a value to the list of values at the given key. Creates a fresh list at
     * the key if one doesn't exist already.
     */
    public void add(K key, V value) {
        List<V> values = map.get(key);
        if (values != null) {
            values.add(value);
        }
        else {
            // This key is new - add it to the map
            final List<V> entries = new ArrayList<>();
            entries.add(value);
            map.put(key, entries);
        }
    }

    /**
     * Append a collection of values to the current list of values at the given key.
     * Creates a fresh list at the key if one doesn't exist already.
     */
    public void addAll(K key, Collection<? extends V> values) {
        List<V> existing = map.get(key);
        if (existing != null) {
            existing.addAll(values);
        } else {
            // An empty collection still creates an entry for the key, holding an empty list. The
            // values are copied into a fresh list, so later changes to the caller's collection do
            // not reach it.
            map.put(key, new ArrayList<>(values));
        }
    }
}
