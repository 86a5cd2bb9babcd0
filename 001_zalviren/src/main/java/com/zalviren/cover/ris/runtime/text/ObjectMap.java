package com.zalviren.cover.ris.runtime.text;

import java.util.Arrays;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Very limited implementation of the Map data structure, that doesn't rely on
 * Java's {@link java.util.Map} type.
 *
 * @param <K>
 *            The key type for the Map.
 * @param <V>
 *            The value type for the Map.
 */
@SuppressWarnings("hiding")
public final class ObjectMap<K, V> {
    /**
     * The spread hash is cached so that matching and resizing never call hashCode again. Value is
     * mutable so put can update in place.
     */
    static final class Entry<K, V> {
        final K key;
        V      value;
        final int      hash;       
        Entry<K, V>            next;

        Entry(K k, V v, int h, Entry<K, V> n) {
            key = k;
            value = v;
            next = n;
            hash = h;
        }

        @Override
        public final String toString() {
            return "Entry: k='" + key + "', v='" + value + "', h=" + hash;
        }
    }

    /**
     * The load factor used to determine how full it reaches before increasing
     * the map.
     */
    private final float                               loadFactor;

    /**
     * Table represents storage for key-pairs.
     */
    private Entry<K, V>[]                             table;

    /**
     * The size represents the number of available key-pairs in the map.
     */
    private int                                       size;

    /**
     * The size threshold to determine whether the map should be re-sized.
     */
    private int                                       threshold;

    /**
     * Creates a new map with a starting size of 16, with a load factor of 0.75.
     */
    public ObjectMap() {
        this(16, 0.75f);
    }

    /**
     * Creates a new map with a starting size, and a load factor.
     * 
     * @param size
     *            A starting capacity for the map. Entries will be given this
     *            size.
     * @param loadFactor
     *            The factor used to modify behaviour of the map to determine
     *            whether the map capacity should be increased.
     */
    private ObjectMap(int size, float loadFactor) {
        // Only NaN is rejected; any other load factor is accepted.
        if (Float.isNaN(loadFactor)) {
            throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
        }

        /* The map needs to be a power of 2 in size, so find lowest power of 2 not below size */
        int capacity = 1;
        while (capacity < size) {
            capacity <<= 1;
        }
        table = new Entry[capacity];
        this.loadFactor = loadFactor;

        // With the defaults, 16 * 0.75 gives a threshold of 12.
        threshold = (int) (capacity * loadFactor);
    }

    /**
     * Retrieves the value pertaining to the key provided.
     * 
     * @param key
     *            A key used for storing a particular value within the map.
     * @return The value that's being searched for, or null.
     */
    @Nullable
    public final V get(final K key) {
        // A null key throws NullPointerException in hash.
        final int h = hash(key);
        Entry<K, V>[] lookup = table;
        int capacity = lookup.length;
        // This parses as h & (capacity - 1). Because the length is a power of two, it keeps the low
        // bits; with 16 buckets, the low 4.
        int tableIndex = (h & capacity - 1);
        Entry<K, V> m = lookup[tableIndex];
        while (m != null) {
            if (matches(h, key, m)) {
                return m.value;
            }
            m = m.next;
        }

        // Null is returned both for a missing key and for a key mapped to null.
        return null;
    }

    /**
     * Adds the provided value to the map, with the specified key.
     * 
     * @param key
     *            A key used to retrieve the value.
     * @param value
     *            The value to be stored. Updates the existing value if the key
     *            exists.
     */
    public final void put(final K key, final V value) {
        int h = hash(key);

        /*
         * Find the index to insert for the provided key-value pair.
         */
        Entry<K, V>[] lookup = table;
        int capacity = lookup.length;
        int tableIndex = (h & capacity - 1);

        /*
         * Update the existing value if the key is already present.
         */
        Entry<K, V> existing = lookup[tableIndex];

        while (existing != null) {
            if (matches(h, key, existing)) {
                // Updating an existing key leaves size unchanged, so it can never trigger a
                // resize.
                existing.value = value;
                return;
            }
            existing = existing.next;
        }

        /*
         * Insert a new entry at the head of the bucket.
         */
        Entry<K, V> e = lookup[tableIndex];
        lookup[tableIndex] = new Entry<>(key, value, h, e);
        // The table doubles when size reaches the threshold. With 16 buckets, the 12th key grows
        // it to 32 with threshold 24.
        if (++size >= threshold) {
            /*
             * Ensure capacity by increasing table size.
             */
            int newCapacity = table.length << 1;
            int s = table.length;
            // At 2^30 buckets, doubling would overflow int. Growth stops, and the threshold is
            // pinned so this branch is taken at most once.
            if (s == 1 << 30) { // MAXIMUM_CAPACITY
                threshold = Integer.MAX_VALUE;
            } else {

                Entry<K, V>[] newTable = new Entry[newCapacity];
                Entry<K, V>[] table = this.table;
                for (int i = 0; i < table.length; i++) {
                    Entry<K, V> entry = table[i];
                    // Old slots are cleared as the entries move to the new table.
                    table[i] = null;

                    while (entry != null) {
                        Entry<K, V> next = entry.next;
                        int t = entry.hash;
                        // Rehashing uses the cached hash. Head insertion reverses each chain's
                        // order.
                        int index = (t & (newTable.length - 1));
                        entry.next = newTable[index];
                        newTable[index] = entry;
                        entry = next;
                    }
                }
                this.table = newTable;
                this.threshold = (int) (newCapacity * loadFactor);
            }
        }
    }

    /**
     * If an entry exists for the provided key, retrieve it. Else, derive an
     * entry, then store it and then return it.
     * 
     * @param key
     *            A key used to retrieve a value.
     * @param mappingFunction
     *            A function used to derive the value to store, if one does not
     *            exist.
     * @return Either an existing value for this map, or a derived value.
     */
    public final V computeIfAbsent(final K key, final Function<? super K, ? extends V> mappingFunction) {
        // If the function returns null, null is stored. Later calls then find that entry and
        // return null without calling the function again.
        int h = hash(key);

        /*
         * Look for an existing entry.
         */
        Entry<K, V>[] lookup = table;
        int capacity = lookup.length;
        int tableIndex = (h & capacity - 1);

        Entry<K, V> containsValue = lookup[tableIndex];

        while (containsValue != null) {
            if (matches(h, key, containsValue)) {
                return containsValue.value;
            }
            containsValue = containsValue.next;
        }

        /*
         * Derive the value to store.
         */
        V newValue = mappingFunction.apply(key);

        /*
         * Insert the value to the table.
         */
        put(key, newValue);

        return newValue;
    }

    /**
     * Removes all values from the map.
     */
    public final void clear() {
        // Capacity and threshold are kept, so a cleared map does not shrink.
        Arrays.fill(table, null);
        size = 0;
    }

    /**
     * An identical hash function to java.util.HashMap: spreads out bits.
     * 
     * @param key
     *            A key for a map entry.
     * @return A more spread out hash value to put the key in an appropriate
     *         bucket.
     */
    private static int hash(Object key) {
        // Extra bit mixing lets high hashCode bits affect the low bits used as the bucket index.
        int h = key.hashCode();
        h ^= (h >>> 20) ^ (h >>> 12);
        return h ^ (h >>> 7) ^ (h >>> 4);
    }

    private static boolean matches(int hash, Object key, Entry<?, ?> entry) {
        // The identity check comes first. Entry keys are never null, because a null key fails in
        // hash before insertion.
        return (hash == entry.hash)
           && ((key == entry.key) || entry.key.equals(key));
    }

    @Override
    public final String toString() {
        return "size = " + size;
    }
}
