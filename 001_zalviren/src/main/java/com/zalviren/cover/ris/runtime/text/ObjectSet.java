/*
 * Stores distinct items in a hash table of singly linked buckets whose count stays a power of two.
 * add and contains spread the item's hashCode, mask it to a bucket index and scan that chain with
 * matches; add inserts at the chain head and doubles the table once size reaches threshold.
 * Iteration walks buckets in index order and each chain from its head, so order follows hashes,
 * not insertion.
 */
package com.zalviren.cover.ris.runtime.text;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

public final class ObjectSet<T> implements Iterable<T> {
    /**
     * Each node caches its spread hash, so resizing and lookups need no further hashCode calls.
     */
    static final class SetNode<T> {
        final T item;
        final int hash; 
        SetNode<T> next;

        SetNode(T v, int h, SetNode<T> n) {
            item = v;
            next = n;
            hash = h;
        }

        @Override
        public final String toString() {
            return "Entry: h=" + hash + ", v='" + item + "'";
        }
    }
    
    /**
     * The load factor used to determine how full it reaches before increasing the map. 
     */
    private final float   loadFactor;

    /**
     * Stores data.
     */
    private SetNode<T>[] buckets;

    /**
     * The current size of the set.
     */
    private int           size;

    /**
     * The current size threshold - used to determine whether to expand the map.
     */
    private int           threshold; 
    
    final class SetIterator implements Iterator<T> {
        private int           index;
        private SetNode<T>           next;
        private ObjectSet<T> owner;

        public SetIterator() {
            owner = ObjectSet.this;

            /*
             * Find the first non-empty bucket.
             */
            advance();
        }

        @Override
        public final boolean hasNext() {
            if (next != null) {
                return true;
            }
            return false;
        }

        /**
         * Returns the current item and moves along the chain; when the chain ends it steps to the
         * next bucket and lets advance find the next non-empty one.
         */
        @Override
        public final T next() {
            T item = next.item;
            next = next.next;
            
            if (next == null) {
                index++;
                advance();
            }
            return item;
        }

        /**
         * Needs next to be null on entry; it scans from index for a non-empty bucket and leaves
         * next null once index passes the last bucket, which makes hasNext false.
         */
        private void advance() {
            assert next == null : String.format("Expected null entry but got %s", next);
            while (index < owner.buckets.length) {
                if ((next = owner.buckets[index]) != null) {
                    break;
                }
                index++;
            }
        }

        @Override
        public final void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public final void forEachRemaining(Consumer<? super T> consumer) {
            throw new UnsupportedOperationException();
        }
    }

    public ObjectSet() {
        this(16, 0.75f);
    }

    /**
     * The capacity is rounded up to a power of two so a hash can be masked into an index; the
     * defaults give 16 buckets and a threshold of 12.
     */
    private ObjectSet(int initialCapacity, float loadFactor) {
        if (Float.isNaN(loadFactor)) {
            throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
        }

        int capacity = 1;
        while (capacity < initialCapacity) {
            capacity <<= 1;
        }
        buckets = new SetNode[capacity];
        this.loadFactor = loadFactor;

        threshold = (int) (capacity * loadFactor);
    }

    public final boolean contains(T item) {
        int h = hash(item);
        SetNode<T>[] lookup = buckets;
        int capacity = lookup.length;
        // This is h & (capacity - 1), the low bits of the hash; with 16 buckets a hash of 37 lands
        // in bucket 5.
        int index = (h & capacity - 1);
        SetNode<T> m = lookup[index];
        while (m != null) {
            if (matches(h, item, m)) {
                return true;
            }
            m = m.next;
        }

        return false;
    }

    /**
     * Returns false and changes nothing when an equal item is already present, true after
     * inserting a new one.
     */
    public final boolean add(final T item) {
        int h = hash(item);

        /*
         * Find the index to insert for the provided item.
         */
        SetNode<T>[] lookup = buckets;
        int capacity = lookup.length;
        int index = (h & capacity - 1);

        /*
         * Quick scan to determine whether the item is already present.
         */
        SetNode<T> e = lookup[index];
        while (e != null) {
            if (matches(h, item, e)) {
                return false;
            }
            e = e.next;
        }

        e = this.buckets[index];
        this.buckets[index] = new SetNode<T>(item, h, e);
        // With 16 buckets, the 12th new item grows the table to 32 buckets with threshold 24.
        if (++size >= threshold) {
            /*
             * Ensure capacity by increasing table size.
             */
            int newCapacity = buckets.length << 1;
            int s = buckets.length;
            // At 2^30 buckets the table stops growing and threshold is raised to
            // Integer.MAX_VALUE, so later adds skip resizing.
            if (s == 1 << 30) { // MAXIMUM_CAPACITY
                threshold = Integer.MAX_VALUE;
            } else {
                SetNode<T>[] newTable = new SetNode[newCapacity];
                SetNode<T>[] table = this.buckets;
                for (int i = 0; i < table.length; i++) {
                    SetNode<T> entry = table[i];
                    table[i] = null;

                    while (entry != null) {
                        SetNode<T> next = entry.next;
                        int t = entry.hash;
                        // Masking the cached hash with the larger table moves a node from bucket i
                        // to i or i plus the old length; pushing onto chain heads can reverse
                        // chain order.
                        index = (t & (newTable.length - 1));
                        entry.next = newTable[index];
                        newTable[index] = entry;
                        entry = next;
                    }
                }
                this.buckets = newTable;
                threshold = (int) (newCapacity * loadFactor);
            }
        }

        return true;
    }

    /**
     * Mixes high bits of hashCode into the low ones, since only the low bits pick a bucket.
     */
    private static int hash(Object key) {
        int h = key.hashCode();
        h ^= (h >>> 20) ^ (h >>> 12);
        return h ^ (h >>> 7) ^ (h >>> 4);
    }

    private static boolean matches(int hash, Object key, SetNode<?> entry) {
        // Comparing cached hashes first is a cheap filter; equal hashes then need the same
        // reference or equals.
        return (hash == entry.hash) && ((key == entry.item) || entry.item.equals(key));
    }


    @Override
    public final String toString() {
        GrowableCharBuffer buffer = new GrowableCharBuffer();
        buffer.append('{');
        boolean isFirst = true;
        for (T value : this) {
            if (!isFirst) {
                buffer.append(", ");
            }
            buffer.append(value);
            isFirst = false;
        }
        buffer.append('}');
        return buffer.toString();
    }

    @Override
    public final Iterator<T> iterator() {
        return new SetIterator();
    }

    /**
     * forEach and spliterator throw, so callers iterate with iterator, as toString does with its
     * for-each loop.
     */
    @Override
    public final void forEach(Consumer<? super T> action) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Spliterator<T> spliterator() {
        throw new UnsupportedOperationException();
    }
}
