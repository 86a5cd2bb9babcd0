/*
 * Keeps no entries: construction only checks the load factor and rounds the bucket count up to a
 * power of two, and toString always reports a size of zero.
 */
package com.zalviren.cover.ris.runtime.text;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Placeholder for a cache with weakly referenced entries. It holds no entries.
 */
public final class WeakCache {
  /**
   * Holds its referent weakly, so the garbage collector may clear it.
   */
  static final class WeakEntry extends WeakReference<Object> {
    WeakEntry(Object referent) {
      super(referent);
    }
  }

  public WeakCache() {
    this(16, 0.75f);
  }

  private WeakCache(int initialCapacity, float loadFactor) {
    if (Float.isNaN(loadFactor)) {
      throw new IllegalArgumentException("Illegal load factor: " + loadFactor);
    }

    // use the initial capacity
    int sizeF = 1;
    while (sizeF < initialCapacity) {
      sizeF <<= 1;
    }
    WeakEntry[] buckets = new WeakEntry[sizeF];
    ReferenceQueue<Object> queue = new ReferenceQueue<>();
  }

  @Override
  public final String toString() {
    return "size = " + 0;
  }
}
