package com.zalviren.engine;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Cache {@link Map} that computes missing elements on demand
 *  and memoizes them for subsequent accesses.
 *
 *  @param <K> elements' key type
 *  @param <V> type of values that can be memoized
 */
public final class MemoizingMap<K, V> implements ReleasableCloseable {

  private final Map<K, V> map;

  public MemoizingMap() {
    // LinkedHashMap keeps insertion order and is not synchronized.
    this(new LinkedHashMap<>());
  }

  private MemoizingMap(Map<K, V> map) {
    this.map = map;
  }

  /** Looks up the value or computes and memoizes it if missing.
   *
   * @param name element's key
   * @param compute computes the value for a key
   * @return the memoized value for the key.
   */
  public final V getOrCompute(K name, Function<? super K, ? extends V> compute) {
    // computeIfAbsent stores nothing when compute returns null, so a null result is recomputed on
    // the next lookup.
    return map.computeIfAbsent(name, compute);
  }

  @Override
  public final int releaseAll() {
    int n = map.size();
    map.clear();
    return n;
  }
}
