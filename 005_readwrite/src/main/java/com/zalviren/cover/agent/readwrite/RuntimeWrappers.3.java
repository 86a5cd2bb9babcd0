package com.zalviren.cover.agent.readwrite;
import java.util.AbstractMap;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.stream.IntStream;

/**
 * Static wrapper methods for library calls, each of which records the reads and writes it
 * performs before delegating to the wrapped call.
 */
public final class RuntimeWrappers {

  public static <K, V> V map$merge(
      Map<K, V> self, K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
    // Every wrapper records its access before delegating. An access is therefore logged even when
    // the wrapped call then throws, for example firstKey on an empty sorted map or set with a
    // negative bit index.
    Runtime.recordVirtualWrite(self);
    return self.merge(key, value, remappingFunction);
  }
  public static <K, V> V map$put(Map<K, V> self, K key, V value) {
    Runtime.recordVirtualWrite(self);
    return self.put(key, value);
  }
  public static <K, V> void map$putAll(Map<K, V> self, Map<? extends K, ? extends V> m) {
    Runtime.recordVirtualWrite(self);
    // putAll reads every mapping of m and writes self, so both are recorded. If m is self, both
    // records name the same object.
    Runtime.recordVirtualRead(m);
    self.putAll(m);
  }
  public static <K, V> V map$putIfAbsent(Map<K, V> self, K key, V value) {
    // The write is recorded whether or not the map changes. putIfAbsent on a key already present,
    // or a conditional remove or replace that does not match, still counts as a write.
    Runtime.recordVirtualWrite(self);
    return self.putIfAbsent(key, value);
  }
  public static <K, V> V map$remove(Map<K, V> self, Object key) {
    Runtime.recordVirtualWrite(self);
    return self.remove(key);
  }
  public static <K, V> boolean map$remove(Map<K, V> self, Object key, Object value) {
    Runtime.recordVirtualWrite(self);
    return self.remove(key, value);
  }
  public static <K, V> V map$replace(Map<K, V> self, K key, V value) {
    Runtime.recordVirtualWrite(self);
    return self.replace(key, value);
  }
  public static <K, V> boolean map$replace(Map<K, V> self, K key, V oldValue, V newValue) {
    Runtime.recordVirtualWrite(self);
    return self.replace(key, oldValue, newValue);
  }
  public static <K, V> void map$replaceAll(
      Map<K, V> self, BiFunction<? super K, ? super V, ? extends V> function) {
    Runtime.recordVirtualWrite(self);
    self.replaceAll(function);
  }
  public static <K, V> int map$size(Map<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.size();
  }
  public static <K, V> Collection<V> map$values(Map<K, V> self) {
    Runtime.recordVirtualRead(self);
    // values() is a live view backed by the map, so it is registered as an alias of self. Accesses
    // made later through the returned collection can then be tied back to the map.
    return Runtime.recordVirtualAlias(self.values(), self);
  }

  public static <K, V> boolean mapentry$equals(Map.Entry<K, V> self, Object o) {
    return self.equals(o);
  }
  public static <K, V> K mapentry$getKey(Map.Entry<K, V> self) {
    return self.getKey();
  }
  public static <K, V> V mapentry$getValue(Map.Entry<K, V> self) {
    return self.getValue();
  }
  public static <K, V> int mapentry$hashCode(Map.Entry<K, V> self) {
    return self.hashCode();
  }
  public static <K, V> V mapentry$setValue(Map.Entry<K, V> self, V value) {
    // Changing an entry's value changes what its map holds. It is recorded as a write of the
    // entry, and an entry aliased to a map leads back to that map.
    Runtime.recordVirtualWrite(self);
    return self.setValue(value);
  }

  public static <K, V> Comparator<? super K> map$comparator(SortedMap<K, V> self) {
    return self.comparator();
  }
  public static <K, V> K sortedmap$firstKey(SortedMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.firstKey();
  }
  public static <K, V> SortedMap<K, V> sortedmap$headMap(SortedMap<K, V> self, K toKey) {
    Runtime.recordVirtualRead(self);
    // headMap, subMap and tailMap return range views that stay backed by self. That is why the
    // result is aliased rather than treated as an independent map.
    return Runtime.recordVirtualAlias(self.headMap(toKey), self);
  }
  public static <K, V> K sortedmap$lastKey(SortedMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.lastKey();
  }
  public static <K, V> SortedMap<K, V> sortedmap$subMap(SortedMap<K, V> self, K fromKey, K toKey) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.subMap(fromKey, toKey), self);
  }
  public static <K, V> SortedMap<K, V> sortedmap$tailMap(SortedMap<K, V> self, K fromKey) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.tailMap(fromKey), self);
  }

  public static <K, V> Map.Entry<K, V> navigablemap$ceilingEntry(NavigableMap<K, V> self, K key) {
    Runtime.recordVirtualRead(self);
    // The returned entry comes from self, so it is aliased to the map. Later accesses to the entry
    // can then be tied back to self.
    return Runtime.recordVirtualAlias(self.ceilingEntry(key), self);
  }
  public static <K, V> K navigablemap$ceilingKey(NavigableMap<K, V> self, K key) {
    Runtime.recordVirtualRead(self);
    return self.ceilingKey(key);
  }
  public static <K, V> NavigableSet<K> navigablemap$descendingKeySet(NavigableMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    // The descending key set and descending map are views over self in reverse order, so they are
    // aliased just like the range views.
    return Runtime.recordVirtualAlias(self.descendingKeySet(), self);
  }
  public static <K, V> NavigableMap<K, V> navigablemap$descendingMap(NavigableMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.descendingMap(), self);
  }
  public static <K, V> Map.Entry<K, V> navigablemap$firstEntry(NavigableMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.firstEntry(), self);
  }
  public static <K, V> K navigablemap$firstKey(NavigableMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.firstKey();
  }
  public static <K, V> Map.Entry<K, V> navigablemap$floorEntry(NavigableMap<K, V> self, K key) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.floorEntry(key), self);
  }
  public static <K, V> K navigablemap$floorKey(NavigableMap<K, V> self, K key) {
    Runtime.recordVirtualRead(self);
    return self.floorKey(key);
  }
  public static <K, V> NavigableMap<K, V> navigablemap$headMap(
      NavigableMap<K, V> self, K toKey, boolean inclusive) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.headMap(toKey, inclusive), self);
  }
  public static <K, V> Map.Entry<K, V> navigablemap$higherEntry(NavigableMap<K, V> self, K key) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.higherEntry(key), self);
  }
  public static <K, V> K navigablemap$higherKey(NavigableMap<K, V> self, K key) {
    Runtime.recordVirtualRead(self);
    return self.higherKey(key);
  }
  public static <K, V> Map.Entry<K, V> navigablemap$lastEntry(NavigableMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.lastEntry(), self);
  }
  public static <K, V> K navigablemap$lastKey(NavigableMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.lastKey();
  }
  public static <K, V> Map.Entry<K, V> navigablemap$lowerEntry(NavigableMap<K, V> self, K key) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.lowerEntry(key), self);
  }
  public static <K, V> K navigablemap$lowerKey(NavigableMap<K, V> self, K key) {
    Runtime.recordVirtualRead(self);
    return self.lowerKey(key);
  }
  public static <K, V> NavigableSet<K> navigablemap$navigableKeySet(NavigableMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.navigableKeySet(), self);
  }
  public static <K, V> Map.Entry<K, V> navigablemap$pollFirstEntry(NavigableMap<K, V> self) {
    // Polling removes the entry from self, so this is recorded as a write rather than a read. The
    // returned entry is still aliased to the map. On an empty map the poll yields null.
    Runtime.recordVirtualWrite(self);
    return Runtime.recordVirtualAlias(self.pollFirstEntry(), self);
  }
  public static <K, V> Map.Entry<K, V> navigablemap$pollLastEntry(NavigableMap<K, V> self) {
    Runtime.recordVirtualWrite(self);
    return Runtime.recordVirtualAlias(self.pollLastEntry(), self);
  }
  public static <K, V> NavigableMap<K, V> navigablemap$subMap(
      NavigableMap<K, V> self, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.subMap(fromKey, fromInclusive, toKey, toInclusive),
        self);
  }
  public static <K, V> NavigableMap<K, V> navigablemap$tailMap(
      NavigableMap<K, V> self, K fromKey, boolean inclusive) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.tailMap(fromKey, inclusive), self);
  }

  public static <K, V> String abstractmap$toString(AbstractMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.toString();
  }

  public static <K extends Enum<K>, V> EnumMap<K, V> enummap$clone(EnumMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    // A clone is a separate map, so only a read of self is recorded and the result is not aliased.
    // Keys and values are shared with self because the clone is shallow.
    return self.clone();
  }
  public static <K extends Enum<K>, V> Object enummap$put(EnumMap<K, V> self, K key, V value) {
    Runtime.recordVirtualWrite(self);
    return self.put(key, value);
  }

  public static <K, V> Object hashmap$clone(HashMap<K, V> self) {
    // As with the other clones, self is only read. The new map's structure is independent of self.
    Runtime.recordVirtualRead(self);
    return self.clone();
  }

  public static <K, V> Object treemap$clone(TreeMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.clone();
  }

  public static <K, V> Object identityhashmap$clone(IdentityHashMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.clone();
  }

  public static <K, V> Enumeration<V> dictionary$elements(Dictionary<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.elements();
  }
  public static <K, V> V dictionary$get(Dictionary<K, V> self, Object key) {
    Runtime.recordVirtualRead(self);
    // Only a read is recorded. A missing key returns null rather than throwing.
    return self.get(key);
  }
  public static <K, V> boolean dictionary$isEmpty(Dictionary<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.isEmpty();
  }
  public static <K, V> Enumeration<K> dictionary$keys(Dictionary<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.keys();
  }
  public static <K, V> V dictionary$put(Dictionary<K, V> self, K key, V value) {
    Runtime.recordVirtualWrite(self);
    return self.put(key, value);
  }
  public static <K, V> V dictionary$remove(Dictionary<K, V> self, K key) {
    Runtime.recordVirtualWrite(self);
    return self.remove(key);
  }
  public static <K, V> int dictionary$size(Dictionary<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.size();
  }

  public static <K, V> Object hashtable$clone(Hashtable<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.clone();
  }
  public static <K, V> boolean hashtable$contains(Hashtable<K, V> self, K value) {
    Runtime.recordVirtualRead(self);
    // Hashtable.contains tests values, not keys, in the same way as containsValue, even though the
    // parameter is typed K.
    return self.contains(value);
  }
  public static <K, V> String hashtable$toString(Hashtable<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.toString();
  }

  public static void bitset$and(BitSet self, BitSet set) {
    Runtime.recordVirtualWrite(self);
    // and, andNot, or and xor change only self. The argument set is only read.
    Runtime.recordVirtualRead(set);
    self.and(set);
  }
  public static void bitset$andNot(BitSet self, BitSet set) {
    Runtime.recordVirtualWrite(self);
    Runtime.recordVirtualRead(set);
    self.andNot(set);
  }
  public static int bitset$cardinality(BitSet self) {
    Runtime.recordVirtualRead(self);
    return self.cardinality();
  }
  public static void bitset$clear(BitSet self) {
    Runtime.recordVirtualWrite(self);
    self.clear();
  }
  public static void bitset$clear(BitSet self, int bitIndex) {
    Runtime.recordVirtualWrite(self);
    self.clear(bitIndex);
  }
  public static void bitset$clear(BitSet self, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(self);
    self.clear(fromIndex, toIndex);
  }
  public static Object bitset$clone(BitSet self) {
    Runtime.recordVirtualRead(self);
    return self.clone();
  }
  public static boolean bitset$equals(BitSet self, Object set) {
    Runtime.recordVirtualRead(self);
    Runtime.recordVirtualRead(set);
    return self.equals(set);
  }
  public static void bitset$flip(BitSet self, int bitIndex) {
    Runtime.recordVirtualWrite(self);
    self.flip(bitIndex);
  }
  public static void bitset$flip(BitSet self, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(self);
    self.flip(fromIndex, toIndex);
  }
  public static boolean bitset$get(BitSet self, int bitIndex) {
    Runtime.recordVirtualRead(self);
    return self.get(bitIndex);
  }
  public static BitSet bitset$get(BitSet self, int fromIndex, int toIndex) {
    Runtime.recordVirtualRead(self);
    // The range form returns a new BitSet holding bits fromIndex to toIndex-1, shifted down to
    // start at index 0. For example, bits {3,5} with get(2,6) give {1,3}. The result is
    // independent of self, so it is not aliased.
    return self.get(fromIndex, toIndex);
  }
  public static int bitset$hashCode(BitSet self) {
    return self.hashCode();
  }
  public static boolean bitset$intersects(BitSet self, BitSet set) {
    Runtime.recordVirtualWrite(self);
    Runtime.recordVirtualRead(set);
    return self.intersects(set);
  }
  public static boolean bitset$isEmpty(BitSet self) {
    Runtime.recordVirtualRead(self);
    return self.isEmpty();
  }
  public static int bitset$length(BitSet self) {
    Runtime.recordVirtualRead(self);
    // length is the index of the highest set bit plus one: bits {3,5} give 6, and an empty set
    // gives 0. size, below, instead counts the bits currently allocated, which is usually a
    // multiple of 64.
    return self.length();
  }
  public static int bitset$nextClearBit(BitSet self, int fromIndex) {
    Runtime.recordVirtualRead(self);
    return self.nextClearBit(fromIndex);
  }
  public static int bitset$nextSetBit(BitSet self, int fromIndex) {
    Runtime.recordVirtualRead(self);
    // nextSetBit returns -1 when no set bit exists at or after fromIndex. A negative fromIndex
    // throws after the read has been recorded.
    return self.nextSetBit(fromIndex);
  }
  public static void bitset$or(BitSet self, BitSet set) {
    Runtime.recordVirtualWrite(self);
    Runtime.recordVirtualRead(set);
    self.or(set);
  }
  public static int bitset$previousClearBit(BitSet self, int fromIndex) {
    Runtime.recordVirtualRead(self);
    return self.previousClearBit(fromIndex);
  }
  /**
   * previousSetBit and previousClearBit return -1 when nothing is found. fromIndex may be -1, but
   * anything lower throws.
   */
  public static int bitset$previousSetBit(BitSet self, int fromIndex) {
    Runtime.recordVirtualRead(self);
    return self.previousSetBit(fromIndex);
  }
  public static void bitset$set(BitSet self, int bitIndex) {
    Runtime.recordVirtualWrite(self);
    self.set(bitIndex);
  }
  public static void bitset$set(BitSet self, int bitIndex, boolean value) {
    Runtime.recordVirtualWrite(self);
    self.set(bitIndex, value);
  }
  public static void bitset$set(BitSet self, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(self);
    // The range forms cover fromIndex inclusive to toIndex exclusive, so set(2,5) sets bits 2, 3
    // and 4. fromIndex greater than toIndex throws.
    self.set(fromIndex, toIndex);
  }
  public static void bitset$set(BitSet self, int fromIndex, int toIndex, boolean value) {
    Runtime.recordVirtualWrite(self);
    self.set(fromIndex, toIndex, value);
  }
  public static int bitset$size(BitSet self) {
    Runtime.recordVirtualRead(self);
    return self.size();
  }
  public static IntStream bitset$stream(BitSet self) {
    Runtime.recordVirtualRead(self);
    return self.stream();
  }
  public static byte[] bitset$toByteArray(BitSet self) {
    Runtime.recordVirtualRead(self);
    // toByteArray and toLongArray return fresh arrays in little-endian bit order, so the result is
    // not aliased to self.
    return self.toByteArray();
  }
  public static long[] bitset$toLongArray(BitSet self) {
    Runtime.recordVirtualRead(self);
    return self.toLongArray();
  }
  public static String bitset$toString(BitSet self) {
    Runtime.recordVirtualRead(self);
    return self.toString();
  }
  public static void bitset$xor(BitSet self, BitSet set) {
    Runtime.recordVirtualWrite(self);
    Runtime.recordVirtualRead(set);
    self.xor(set);
  }

  public static int static$$java__util__Arrays$$binarySearch(byte[] a, byte key) {
    Runtime.recordVirtualRead(a);
    // The array must already be sorted, or the result is undefined. A negative result encodes the
    // insertion point as -(point)-1; for example, searching 4 in {1,3,5} gives -3.
    return java.util.Arrays.binarySearch(a, key);
  }
  public static int static$$java__util__Arrays$$binarySearch(
      byte[] a, int fromIndex, int toIndex, byte key) {
    Runtime.recordVirtualRead(a);
    // The whole array is recorded as read, even though only indices fromIndex to toIndex-1 are
    // examined. Out-of-range indices throw after the read has been recorded.
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key);
  }
  public static int static$$java__util__Arrays$$binarySearch(char[] a, char key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, key);
  }
  public static int static$$java__util__Arrays$$binarySearch(
      char[] a, int fromIndex, int toIndex, char key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key);
  }
  public static int static$$java__util__Arrays$$binarySearch(double[] a, double key) {
    Runtime.recordVirtualRead(a);
    // Double and float searches order values the way Double.compare does, so NaN sorts last and
    // -0.0 sorts before 0.0.
    return java.util.Arrays.binarySearch(a, key);
  }
  public static int static$$java__util__Arrays$$binarySearch(
      double[] a, int fromIndex, int toIndex, double key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key);
  }
  public static int static$$java__util__Arrays$$binarySearch(float[] a, float key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, key);
  }
  public static int static$$java__util__Arrays$$binarySearch(
      float[] a, int fromIndex, int toIndex, float key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key);
  }
  public static int static$$java__util__Arrays$$binarySearch(int[] a, int key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, key);
  }
  public static int static$$java__util__Arrays$$binarySearch(
      int[] a, int fromIndex, int toIndex, int key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key);
  }
  public static int static$$java__util__Arrays$$binarySearch(long[] a, long key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, key);
  }
  public static int static$$java__util__Arrays$$binarySearch(
      long[] a, int fromIndex, int toIndex, long key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key);
  }
  public static int static$$java__util__Arrays$$binarySearch(Object[] a, Object key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, key);
  }
  public static int static$$java__util__Arrays$$binarySearch(
      Object[] a, int fromIndex, int toIndex, Object key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key);
  }
  public static int static$$java__util__Arrays$$binarySearch(short[] a, short key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, key);
  }
  public static int static$$java__util__Arrays$$binarySearch(
      short[] a, int fromIndex, int toIndex, short key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key);
  }
  public static <T> int static$$java__util__Arrays$$binarySearch(
      T[] a, T key, Comparator<T> c) {
    Runtime.recordVirtualRead(a);
    // The comparator must match the order the array was sorted in. A null comparator falls back to
    // natural ordering.
    return java.util.Arrays.binarySearch(a, key, c);
  }
  public static <T> int static$$java__util__Arrays$$binarySearch(
      T[] a, int fromIndex, int toIndex, T key, Comparator<T> c) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key, c);
  }
  public static <T> boolean[] static$$java__util__Arrays$$copyOf(
      boolean[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    // The copy is truncated or padded to newLength, with padding of false, zero or null depending
    // on the element type. For example, {7,8,9} with newLength 5 gives {7,8,9,0,0}. A negative
    // newLength throws NegativeArraySizeException after the read has been recorded. The copy is a
    // new array, so it is not aliased to original.
    return java.util.Arrays.copyOf(original, newLength);
  }
  public static byte[] static$$java__util__Arrays$$copyOf(
      byte[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  public static char[] static$$java__util__Arrays$$copyOf(
      char[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  public static double[] static$$java__util__Arrays$$copyOf(
      double[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  public static float[] static$$java__util__Arrays$$copyOf(
      float[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  public static int[] static$$java__util__Arrays$$copyOf(
      int[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  public static long[] static$$java__util__Arrays$$copyOf(
      long[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  public static short[] static$$java__util__Arrays$$copyOf(
      short[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  public static <T> T[] static$$java__util__Arrays$$copyOf(
      T[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  public static <T, U> T[] static$$java__util__Arrays$$copyOf(
      U[] original, int newLength, Class<? extends T[]> newType) {
    Runtime.recordVirtualRead(original);
    // newType sets the runtime component type of the copy. An element that cannot be stored in
    // that type raises ArrayStoreException.
    return java.util.Arrays.copyOf(original, newLength, newType);
  }
}
