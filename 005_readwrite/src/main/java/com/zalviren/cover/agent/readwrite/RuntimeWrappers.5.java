package com.zalviren.cover.agent.readwrite;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/**
 * Wrappers called by modified bytecode: each wrapper records the reads and writes
 * on its arguments, then delegates to the wrapped JDK method.
 */
public final class RuntimeWrappers {
  /**
   * Wrapper for JDK code that uses DoubleStream Arrays.stream(double[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static DoubleStream static$$java__util__Arrays$$stream(double[] array) {
    // Recording always comes before delegation, so the read is logged even when the JDK call then
    // throws. The stream is lazy: elements are read only when a terminal operation runs, but the
    // read is attributed here, at stream creation.
    Runtime.recordVirtualRead(array);
    return Arrays.stream(array);
  }

  /**
   * Wrapper for JDK code that uses DoubleStream Arrays.stream(double[],int,int).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static DoubleStream static$$java__util__Arrays$$stream(double[] array, int fromIndex, int toIndex) {
    // The whole array is recorded, not just the range. For example, stream(array, 1, 3) streams
    // elements 1 and 2, yet the read covers the whole array. A range with fromIndex greater than
    // toIndex, or one outside the array, throws after the read is recorded.
    Runtime.recordVirtualRead(array);
    return Arrays.stream(array, fromIndex, toIndex);
  }

  /**
   * Wrapper for JDK code that uses IntStream Arrays.stream(int[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static IntStream static$$java__util__Arrays$$stream(int[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.stream(array);
  }

  /**
   * Wrapper for JDK code that uses IntStream Arrays.stream(int[],int,int).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static IntStream static$$java__util__Arrays$$stream(int[] array, int fromIndex, int toIndex) {
    Runtime.recordVirtualRead(array);
    return Arrays.stream(array, fromIndex, toIndex);
  }

  /**
   * Wrapper for JDK code that uses LongStream Arrays.stream(long[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static LongStream static$$java__util__Arrays$$stream(long[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.stream(array);
  }

  /**
   * Wrapper for JDK code that uses LongStream Arrays.stream(long[],int,int).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static LongStream static$$java__util__Arrays$$stream(long[] array, int fromIndex, int toIndex) {
    Runtime.recordVirtualRead(array);
    return Arrays.stream(array, fromIndex, toIndex);
  }

  /**
   * Wrapper for JDK code that uses Stream Arrays.stream(Object[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> Stream<T> static$$java__util__Arrays$$stream(T[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.stream(array);
  }

  /**
   * Wrapper for JDK code that uses Stream Arrays.stream(Object[],int,int).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> Stream<T> static$$java__util__Arrays$$stream(T[] array, int fromIndex, int toIndex) {
    Runtime.recordVirtualRead(array);
    return Arrays.stream(array, fromIndex, toIndex);
  }

  /**
   * Wrapper for JDK code that uses String Arrays.toString(boolean[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static String static$$java__util__Arrays$$toString(boolean[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.toString(array);
  }

  /**
   * Wrapper for JDK code that uses String Arrays.toString(byte[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static String static$$java__util__Arrays$$toString(byte[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.toString(array);
  }

  /**
   * Wrapper for JDK code that uses String Arrays.toString(char[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static String static$$java__util__Arrays$$toString(char[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.toString(array);
  }

  /**
   * Wrapper for JDK code that uses String Arrays.toString(double[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static String static$$java__util__Arrays$$toString(double[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.toString(array);
  }

  /**
   * Wrapper for JDK code that uses String Arrays.toString(float[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static String static$$java__util__Arrays$$toString(float[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.toString(array);
  }

  /**
   * Wrapper for JDK code that uses String Arrays.toString(int[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static String static$$java__util__Arrays$$toString(int[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.toString(array);
  }

  /**
   * Wrapper for JDK code that uses String Arrays.toString(long[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static String static$$java__util__Arrays$$toString(long[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.toString(array);
  }

  /**
   * Wrapper for JDK code that uses String Arrays.toString(Object[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static String static$$java__util__Arrays$$toString(Object[] array) {
    Runtime.recordVirtualRead(array);
    // The Object[] form calls toString on every element. This wrapper records only the read of the
    // array, not whatever those calls access.
    return Arrays.toString(array);
  }

  /**
   * Wrapper for JDK code that uses String Arrays.toString(short[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static String static$$java__util__Arrays$$toString(short[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.toString(array);
  }

  /**
   * Wrapper for JDK code that uses boolean Collections.addAll(Collection<? super T>,T[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SafeVarargs
  @SuppressWarnings("unused")
  public static <T> boolean static$$java__util__Collections$$addAll(Collection<? super T> collection, T... elements) {
    Runtime.recordVirtualWrite(collection);
    // Adding mutates the collection, so the call counts as a write. The write is recorded even
    // when nothing is added, for example a set that already holds every element, in which case
    // addAll returns false.
    return Collections.addAll(collection, elements);
  }

  /**
   * Wrapper for JDK code that uses Queue<T> Collections.asLifoQueue(Deque<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  public static <T> Queue<T> static$$java__util__Collections$$asLifoQueue(Deque<T> deque) {
    Runtime.recordVirtualRead(deque);
    // The LIFO queue is a live view whose add and remove act on the front of the deque. It is
    // therefore registered as an alias, so later access through the queue is attributed to the
    // deque.
    return Runtime.recordVirtualAlias(Collections.asLifoQueue(deque), deque);
  }

  /**
   * Wrapper for JDK code that uses int Collections.binarySearch(List<? extends Comparable<? super T>>,T).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> int static$$java__util__Collections$$binarySearch(List<? extends Comparable<? super T>> list, T key) {
    Runtime.recordVirtualRead(list);
    // list must be sorted ascending in natural order, or the result is undefined. A missing key
    // yields -(insertion point) - 1: for [1, 3, 5] and key 4 the result is -3.
    return Collections.binarySearch(list, key);
  }

  /**
   * Wrapper for JDK code that uses int Collections.binarySearch(List<? extends T>,T,Comparator<? super T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> int static$$java__util__Collections$$binarySearch(List<? extends T> list, T key,
      Comparator<T> comparator) {
    Runtime.recordVirtualRead(list);
    // A null comparator makes the JDK use natural ordering. The list must be sorted by the same
    // ordering the comparator defines.
    return Collections.binarySearch(list, key, comparator);
  }

  /**
   * Wrapper for JDK code that uses Collection<T> Collections.checkedCollection(Collection<T>,Class<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> Collection<T> static$$java__util__Collections$$checkedCollection(Collection<T> collection,
      Class<T> type) {
    Runtime.recordVirtualRead(collection);
    // A checked collection is a live view that throws ClassCastException when an element of the
    // wrong type is inserted. Aliasing it to the original makes later writes through the view
    // count against the backing collection.
    return Runtime.recordVirtualAlias(Collections.checkedCollection(collection, type), collection);
  }

  /**
   * Wrapper for JDK code that uses List<T> Collections.checkedList(List<T>,Class<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> List<T> static$$java__util__Collections$$checkedList(List<T> list, Class<T> type) {
    Runtime.recordVirtualRead(list);
    // Aliased for the same reason as checkedCollection: the checked list writes through to list.
    return Runtime.recordVirtualAlias(Collections.checkedList(list, type), list);
  }

  /**
   * Wrapper for JDK code that uses Map<K,V> Collections.checkedMap(Map<K,V>,Class<K>,Class<V>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V> Map<K, V> static$$java__util__Collections$$checkedMap(Map<K, V> map, Class<K> keyType,
      Class<V> valueType) {
    Runtime.recordVirtualRead(map);
    // Keys and values are both type-checked on insertion, and the view writes through to map,
    // hence the alias.
    return Runtime.recordVirtualAlias(Collections.checkedMap(map, keyType, valueType), map);
  }

  /**
   * Wrapper for JDK code that uses NavigableMap<K,V> Collections.checkedNavigableMap(NavigableMap<K,V>,Class<K>,Class<V>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V> NavigableMap<K, V> static$$java__util__Collections$$checkedNavigableMap(NavigableMap<K, V> map,
      Class<K> keyType, Class<V> valueType) {
    Runtime.recordVirtualRead(map);
    return Runtime.recordVirtualAlias(Collections.checkedNavigableMap(map, keyType, valueType), map);
  }

  /**
   * Wrapper for JDK code that uses NavigableSet<T> Collections.checkedNavigableSet(NavigableSet<T>,Class<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> NavigableSet<T> static$$java__util__Collections$$checkedNavigableSet(NavigableSet<T> set,
      Class<T> type) {
    Runtime.recordVirtualRead(set);
    return Runtime.recordVirtualAlias(Collections.checkedNavigableSet(set, type), set);
  }

  /**
   * Wrapper for JDK code that uses Queue<T> Collections.checkedQueue(Queue<T>,Class<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> Queue<T> static$$java__util__Collections$$checkedQueue(Queue<T> queue, Class<T> type) {
    Runtime.recordVirtualRead(queue);
    return Runtime.recordVirtualAlias(Collections.checkedQueue(queue, type), queue);
  }

  /**
   * Wrapper for JDK code that uses Set<T> Collections.checkedSet(Set<T>,Class<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> Set<T> static$$java__util__Collections$$checkedSet(Set<T> set, Class<T> type) {
    Runtime.recordVirtualRead(set);
    return Runtime.recordVirtualAlias(Collections.checkedSet(set, type), set);
  }

  /**
   * Wrapper for JDK code that uses SortedMap<K,V> Collections.checkedSortedMap(SortedMap<K,V>,Class<K>,Class<V>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V> SortedMap<K, V> static$$java__util__Collections$$checkedSortedMap(SortedMap<K, V> map,
      Class<K> keyType, Class<V> valueType) {
    Runtime.recordVirtualRead(map);
    return Runtime.recordVirtualAlias(Collections.checkedSortedMap(map, keyType, valueType), map);
  }

  /**
   * Wrapper for JDK code that uses SortedSet<T> Collections.checkedSortedSet(SortedSet<T>,Class<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> SortedSet<T> static$$java__util__Collections$$checkedSortedSet(SortedSet<T> set, Class<T> type) {
    Runtime.recordVirtualRead(set);
    return Runtime.recordVirtualAlias(Collections.checkedSortedSet(set, type), set);
  }

  /**
   * Wrapper for JDK code that uses void Collections.copy(List<? super T>,List<? extends T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> void static$$java__util__Collections$$copy(List<? super T> target, List<? extends T> source) {
    // source is recorded before target. Collections.copy throws IndexOutOfBoundsException when
    // source is longer than target, by which point both accesses are already recorded. Elements of
    // target past source.size() are left unchanged: copying [a, b] into [x, y, z] gives [a, b, z].
    Runtime.recordVirtualRead(source);
    Runtime.recordVirtualWrite(target);
    Collections.copy(target, source);
  }

  /**
   * Wrapper for JDK code that uses boolean Collections.disjoint(Collection<?>,Collection<?>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static boolean static$$java__util__Collections$$disjoint(Collection<?> first, Collection<?> second) {
    Runtime.recordVirtualRead(first);
    Runtime.recordVirtualRead(second);
    return Collections.disjoint(first, second);
  }

  /**
   * Wrapper for JDK code that uses Enumeration<T> Collections.enumeration(Collection<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> Enumeration<T> static$$java__util__Collections$$enumeration(Collection<T> collection) {
    Runtime.recordVirtualRead(collection);
    // The Enumeration walks the collection lazily. The read is recorded once, when the Enumeration
    // is created, not once per element.
    return Collections.enumeration(collection);
  }

  /**
   * Wrapper for JDK code that uses void Collections.fill(List<? super T>,T).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> void static$$java__util__Collections$$fill(List<? super T> list, T value) {
    Runtime.recordVirtualWrite(list);
    // fill overwrites every element with value. The write is recorded even for an empty list,
    // where nothing changes.
    Collections.fill(list, value);
  }

  /**
   * Wrapper for JDK code that uses int Collections.frequency(Collection<?>,Object).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static int static$$java__util__Collections$$frequency(Collection<?> collection, Object value) {
    Runtime.recordVirtualRead(collection);
    // Passing null as value counts the null elements.
    return Collections.frequency(collection, value);
  }

  /**
   * Wrapper for JDK code that uses int Collections.indexOfSubList(List<?>,List<?>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static int static$$java__util__Collections$$indexOfSubList(List<?> source, List<?> target) {
    Runtime.recordVirtualRead(source);
    Runtime.recordVirtualRead(target);
    // Returns -1 when target does not occur and 0 when target is empty. For source [a, b, a, b]
    // and target [a, b] the result is 0.
    return Collections.indexOfSubList(source, target);
  }

  /**
   * Wrapper for JDK code that uses int Collections.lastIndexOfSubList(List<?>,List<?>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static int static$$java__util__Collections$$lastIndexOfSubList(List<?> source, List<?> target) {
    Runtime.recordVirtualRead(source);
    Runtime.recordVirtualRead(target);
    // For the same example the result is 2. An empty target yields source.size(), and -1 means
    // there is no occurrence.
    return Collections.lastIndexOfSubList(source, target);
  }

  /**
   * Wrapper for JDK code that uses T Collections.max(Collection<? extends T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T extends Object & Comparable<T>> T static$$java__util__Collections$$max(
      Collection<? extends T> collection) {
    Runtime.recordVirtualRead(collection);
    // Collections.max throws NoSuchElementException on an empty collection, after the read is
    // recorded.
    return Collections.max(collection);
  }

  /**
   * Wrapper for JDK code that uses T Collections.max(Collection<? extends T>,Comparator<? super T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> T static$$java__util__Collections$$max(Collection<? extends T> collection,
      Comparator<? super T> comparator) {
    Runtime.recordVirtualRead(collection);
    // A null comparator selects natural ordering. An empty collection throws
    // NoSuchElementException.
    return Collections.max(collection, comparator);
  }

  /**
   * Wrapper for JDK code that uses T Collections.min(Collection<? extends T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T extends Object & Comparable<T>> T static$$java__util__Collections$$min(
      Collection<? extends T> collection) {
    Runtime.recordVirtualRead(collection);
    // Collections.min throws NoSuchElementException on an empty collection, after the read is
    // recorded.
    return Collections.min(collection);
  }

  /**
   * Wrapper for JDK code that uses T Collections.min(Collection<? extends T>,Comparator<? super T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> T static$$java__util__Collections$$min(Collection<? extends T> collection,
      Comparator<? super T> comparator) {
    Runtime.recordVirtualRead(collection);
    return Collections.min(collection, comparator);
  }

  /**
   * Wrapper for JDK code that uses Set<T> Collections.newSetFromMap(Map<T,Boolean>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K> Set<K> static$$java__util__Collections$$newSetFromMap(Map<K, Boolean> map) {
    Runtime.recordVirtualRead(map);
    // map must be empty, or the JDK throws IllegalArgumentException after the read has been
    // recorded. The set stores its elements as keys of map, so it is registered as an alias of
    // map.
    return Runtime.recordVirtualAlias(Collections.newSetFromMap(map), map);
  }

  /**
   * Wrapper for JDK code that uses boolean Collections.replaceAll(List<T>,T,T).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> boolean static$$java__util__Collections$$replaceAll(List<T> list, T oldValue, T newValue) {
    Runtime.recordVirtualWrite(list);
    // The write is recorded whether or not any element matches. replaceAll returns false when
    // nothing was replaced.
    return Collections.replaceAll(list, oldValue, newValue);
  }

  /**
   * Wrapper for JDK code that uses void Collections.reverse(List<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> void static$$java__util__Collections$$reverse(List<T> list) {
    Runtime.recordVirtualWrite(list);
    Collections.reverse(list);
  }

  /**
   * Wrapper for JDK code that uses void Collections.rotate(List<T>,int).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> void static$$java__util__Collections$$rotate(List<T> list, int distance) {
    Runtime.recordVirtualWrite(list);
    // Rotation moves element i to (i + distance) mod size, and distance may be negative or larger
    // than the size. For [a, b, c, d], distances 1 and 5 both give [d, a, b, c], and -1 gives [b,
    // c, d, a].
    Collections.rotate(list, distance);
  }

  /**
   * Wrapper for JDK code that uses void Collections.shuffle(List<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> void static$$java__util__Collections$$shuffle(List<T> list) {
    Runtime.recordVirtualWrite(list);
    // Without a Random argument the JDK uses its own shared source of randomness, so the order
    // cannot be reproduced. A seeded Random passed to the two-argument form gives a repeatable
    // order.
    Collections.shuffle(list);
  }

  /**
   * Wrapper for JDK code that uses void Collections.shuffle(List<T>,Random).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> void static$$java__util__Collections$$shuffle(List<T> list, Random random) {
    Runtime.recordVirtualWrite(list);
    Collections.shuffle(list, random);
  }

  /**
   * Wrapper for JDK code that uses void Collections.sort(List<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T extends Comparable<? super T>> void static$$java__util__Collections$$sort(List<T> list) {
    Runtime.recordVirtualWrite(list);
    // Sorting reorders the list in place, so it counts as a write. The JDK sort is stable.
    Collections.sort(list);
  }

  /**
   * Wrapper for JDK code that uses void Collections.sort(List<T>,Comparator<? super T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T extends Comparable<? super T>> void static$$java__util__Collections$$sort(List<T> list,
      Comparator<? super T> comparator) {
    Runtime.recordVirtualWrite(list);
    // A null comparator sorts by natural ordering.
    Collections.sort(list, comparator);
  }

  /**
   * Wrapper for JDK code that uses void Collections.swap(List<T>,int,int).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> void static$$java__util__Collections$$swap(List<T> list, int i, int j) {
    Runtime.recordVirtualWrite(list);
    // A swap with i equal to j still records a write. An index outside the list throws
    // IndexOutOfBoundsException after the write is recorded.
    Collections.swap(list, i, j);
  }

  /**
   * Wrapper for JDK code that uses Collection<T> Collections.synchronizedCollection(Collection<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> Collection<T> static$$java__util__Collections$$synchronizedCollection(
      Collection<T> collection) {
    Runtime.recordVirtualRead(collection);
    // The synchronized wrapper forwards every call to collection. It is aliased so that access
    // through the wrapper counts as access to the original.
    return Runtime.recordVirtualAlias(Collections.synchronizedCollection(collection), collection);
  }

  /**
   * Wrapper for JDK code that uses List<T> Collections.synchronizedList(List<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> List<T> static$$java__util__Collections$$synchronizedList(List<T> list) {
    Runtime.recordVirtualRead(list);
    // As with synchronizedCollection, calls on the wrapper reach list, so the wrapper is aliased
    // to it.
    return Runtime.recordVirtualAlias(Collections.synchronizedList(list), list);
  }

  /**
   * Wrapper for JDK code that uses Map<K,V> Collections.synchronizedMap(Map<K,V>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V> Map<K, V> static$$java__util__Collections$$synchronizedMap(Map<K, V> map) {
    Runtime.recordVirtualRead(map);
    return Runtime.recordVirtualAlias(Collections.synchronizedMap(map), map);
  }

  /**
   * Wrapper for JDK code that uses NavigableMap<K,V> Collections.synchronizedNavigableMap(NavigableMap<K,V>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V> NavigableMap<K, V> static$$java__util__Collections$$synchronizedNavigableMap(
      NavigableMap<K, V> map) {
    Runtime.recordVirtualRead(map);
    return Runtime.recordVirtualAlias(Collections.synchronizedNavigableMap(map), map);
  }

  /**
   * Wrapper for JDK code that uses NavigableSet<T> Collections.synchronizedNavigableSet(NavigableSet<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> NavigableSet<T> static$$java__util__Collections$$synchronizedNavigableSet(
      NavigableSet<T> set) {
    Runtime.recordVirtualRead(set);
    return Runtime.recordVirtualAlias(Collections.synchronizedNavigableSet(set), set);
  }

  /**
   * Wrapper for JDK code that uses SortedSet<T> Collections.synchronizedSortedSet(SortedSet<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> SortedSet<T> static$$java__util__Collections$$synchronizedSortedSet(SortedSet<T> set) {
    Runtime.recordVirtualRead(set);
    return Runtime.recordVirtualAlias(Collections.synchronizedSortedSet(set), set);
  }

  /**
   * Wrapper for JDK code that uses Set<T> Collections.synchronizedSet(Set<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> Set<T> static$$java__util__Collections$$synchronizedSet(Set<T> set) {
    Runtime.recordVirtualRead(set);
    return Runtime.recordVirtualAlias(Collections.synchronizedSet(set), set);
  }

  /**
   * Wrapper for JDK code that uses SortedMap<K,V> Collections.synchronizedSortedMap(SortedMap<K,V>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V> SortedMap<K, V> static$$java__util__Collections$$synchronizedSortedMap(
      SortedMap<K, V> map) {
    Runtime.recordVirtualRead(map);
    return Runtime.recordVirtualAlias(Collections.synchronizedSortedMap(map), map);
  }

  /**
   * Wrapper for JDK code that uses Collection<T> Collections.unmodifiableCollection(Collection<? extends T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> Collection<T> static$$java__util__Collections$$unmodifiableCollection(
      Collection<T> collection) {
    Runtime.recordVirtualRead(collection);
    return Collections.unmodifiableCollection(collection);
  }

  /**
   * Wrapper for JDK code that uses List<T> Collections.unmodifiableList(List<? extends T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> List<T> static$$java__util__Collections$$unmodifiableList(List<T> list) {
    Runtime.recordVirtualRead(list);
    return Collections.unmodifiableList(list);
  }

  /**
   * Wrapper for JDK code that uses Map<K,V> Collections.unmodifiableMap(Map<? extends K,? extends V>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V> Map<K, V> static$$java__util__Collections$$unmodifiableMap(Map<K, V> map) {
    Runtime.recordVirtualRead(map);
    return Collections.unmodifiableMap(map);
  }

  /**
   * Wrapper for JDK code that uses NavigableMap<K,V> Collections.unmodifiableNavigableMap(NavigableMap<K,? extends V>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V> NavigableMap<K, V> static$$java__util__Collections$$unmodifiableNavigableMap(
      NavigableMap<K, V> map) {
    Runtime.recordVirtualRead(map);
    return Collections.unmodifiableNavigableMap(map);
  }

  /**
   * Wrapper for JDK code that uses NavigableSet<T> Collections.unmodifiableNavigableSet(NavigableSet<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> NavigableSet<T> static$$java__util__Collections$$unmodifiableNavigableSet(
      NavigableSet<T> set) {
    Runtime.recordVirtualRead(set);
    return Collections.unmodifiableNavigableSet(set);
  }

  /**
   * Wrapper for JDK code that uses Set<T> Collections.unmodifiableSet(Set<? extends T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> Set<T> static$$java__util__Collections$$unmodifiableSet(Set<T> set) {
    Runtime.recordVirtualRead(set);
    return Collections.unmodifiableSet(set);
  }

  /**
   * Wrapper for JDK code that uses SortedMap<K,V> Collections.unmodifiableSortedMap(SortedMap<K,? extends V>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V> SortedMap<K, V> static$$java__util__Collections$$unmodifiableSortedMap(
      SortedMap<K, V> map) {
    Runtime.recordVirtualRead(map);
    return Collections.unmodifiableSortedMap(map);
  }

  /**
   * Wrapper for JDK code that uses byte[] Decoder.decode(byte[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  public static byte[] base64decoder$decode(Base64.Decoder decoder, byte[] src) {
    Runtime.recordVirtualRead(src);
    // Decoding returns a newly allocated array, so only src is recorded. Malformed input throws
    // IllegalArgumentException after the read is recorded.
    return decoder.decode(src);
  }

  /**
   * Wrapper for JDK code that uses int Decoder.decode(byte[],byte[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  public static int base64decode$decode(Base64.Decoder decoder, byte[] src, byte[] dst) {
    Runtime.recordVirtualRead(src);
    Runtime.recordVirtualWrite(dst);
    // dst must be large enough for the whole output, or the JDK throws IllegalArgumentException.
    // The result is the number of bytes written; four Base64 characters without padding decode to
    // three bytes.
    return decoder.decode(src, dst);
  }

  /**
   * Wrapper for JDK code that uses ByteBuffer Decoder.decode(ByteBuffer).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  public static ByteBuffer base64decoder$decode(Base64.Decoder decoder, ByteBuffer buffer) {
    Runtime.recordVirtualRead(buffer);
    return decoder.decode(buffer);
  }

  /**
   * Wrapper for JDK code that uses InputStream Decoder.wrap(InputStream).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  public static InputStream base64decoder$wrap(Base64.Decoder decoder, InputStream stream) {
    // Nothing is recorded here. The returned stream reads from stream lazily, as the caller
    // consumes it.
    return decoder.wrap(stream);
  }

  /**
   * Wrapper for JDK code that uses byte[] Decoder.decode(String).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static byte[] base64decoder$decode(Base64.Decoder decoder, String src) {
    // No access is recorded: the source is a String, and in this class only arrays, buffers and
    // collections are recorded.
    return decoder.decode(src);
  }

  /**
   * Wrapper for JDK code that uses byte[] Encoder.encode(byte[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  public static byte[] base64encoder$encode(Base64.Encoder encoder, byte[] src) {
    Runtime.recordVirtualRead(src);
    // The output is a new array of 4 * ceil(n / 3) bytes when padding is on, so 5 input bytes
    // encode to 8.
    return encoder.encode(src);
  }

  /**
   * Wrapper for JDK code that uses int Encoder.encode(byte[],byte[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  public static int base64encode$encode(Base64.Encoder encoder, byte[] src, byte[] dst) {
    Runtime.recordVirtualRead(src);
    Runtime.recordVirtualWrite(dst);
    // dst must hold the full encoded output, which is 8 bytes for a 5-byte src; otherwise the JDK
    // throws IllegalArgumentException. The result is the number of bytes written.
    return encoder.encode(src, dst);
  }

  /**
   * Wrapper for JDK code that uses ByteBuffer Encoder.encode(ByteBuffer).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  public static ByteBuffer base64encoder$encode(Base64.Encoder encoder, ByteBuffer buffer) {
    Runtime.recordVirtualRead(buffer);
    return encoder.encode(buffer);
  }

  /**
   * Wrapper for JDK code that uses String Encoder.encodeToString(byte[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  public static String base64encoder$encodeToString(Base64.Encoder encoder, byte[] src) {
    Runtime.recordVirtualRead(src);
    // The string length follows the same rule as encode: 5 source bytes give 8 characters when
    // padding is on.
    return encoder.encodeToString(src);
  }

  /**
   * Wrapper for JDK code that uses Encoder Encoder.withoutPadding().
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static Base64.Encoder base64encoder$withoutPadding(Base64.Encoder encoder) {
    // Only the encoder is involved, so nothing is recorded.
    return encoder.withoutPadding();
  }

  /**
   * Wrapper for JDK code that uses OutputStream Encoder.wrap(OutputStream).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  public static OutputStream base64encoder$wrap(Base64.Encoder encoder, OutputStream stream) {
    // Nothing is recorded here. Bytes reach stream only as the returned stream is written to, and
    // closing the returned stream flushes any leftover bytes.
    return encoder.wrap(stream);
  }

  /**
   * Wrapper for JDK code that uses String ConcurrentLinkedDeque.toString().
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  public static <T> String concurrentlinkeddeque$toString(ConcurrentLinkedDeque<T> deque) {
    Runtime.recordVirtualRead(deque);
    // toString iterates the deque while other threads may change it, so those changes may or may
    // not appear in the result.
    return deque.toString();
  }

  /**
   * Wrapper for JDK code that uses ConcurrentSkipListSet<T> ConcurrentSkipListSet.clone().
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> ConcurrentSkipListSet<T> concurrentskiplistset$clone(
      ConcurrentSkipListSet<T> set) {
    Runtime.recordVirtualRead(set);
    // The clone is a separate set that holds the same element references. Unlike the headSet,
    // subSet and tailSet views, it is not registered as an alias of set.
    return set.clone();
  }

  /**
   * Wrapper for JDK code that uses NavigableSet<T> ConcurrentSkipListSet.headSet(T).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> NavigableSet<T> sortedset$headSet(ConcurrentSkipListSet<T> set, T toElement) {
    Runtime.recordVirtualRead(set);
    // headSet returns a view backed by the set, not a copy. Registering it as an alias means a
    // write made through the view, such as a remove, counts as a write to the original set.
    return Runtime.recordVirtualAlias(set.headSet(toElement), set);
  }

  /**
   * Wrapper for JDK code that uses NavigableSet<T> ConcurrentSkipListSet.subSet(T,T).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> NavigableSet<T> sortedset$subSet(ConcurrentSkipListSet<T> set, T fromElement,
      T toElement) {
    Runtime.recordVirtualRead(set);
    // The range view shares storage with the set, as headSet does. It holds elements from
    // fromElement inclusive to toElement exclusive. If fromElement is greater than toElement, the
    // JDK throws IllegalArgumentException, but the read has already been recorded.
    return Runtime.recordVirtualAlias(set.subSet(fromElement, toElement), set);
  }

  /**
   * Wrapper for JDK code that uses NavigableSet<T> ConcurrentSkipListSet.tailSet(T).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> NavigableSet<T> sortedset$tailSet(ConcurrentSkipListSet<T> set, T fromElement) {
    Runtime.recordVirtualRead(set);
    // The tailSet view starts at fromElement inclusive and is backed by the set, so it is aliased
    // like the other range views.
    return Runtime.recordVirtualAlias(set.tailSet(fromElement), set);
  }

  /**
   * Wrapper for JDK code that uses Object CopyOnWriteArrayList.clone().
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> Object copyonwritearraylist$clone(CopyOnWriteArrayList<T> list) {
    Runtime.recordVirtualRead(list);
    // The JDK declares the return type as Object. The clone is an independent list, so only the
    // read of the original is recorded.
    return list.clone();
  }

  /**
   * Wrapper for JDK code that uses int CopyOnWriteArrayList.indexOf(T,int).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> int copyonwritearraylist$indexOf(CopyOnWriteArrayList<T> list, T element, int index) {
    Runtime.recordVirtualRead(list);
    // Searches forward starting at index. For [x, y, x], indexOf(x, 1) is 2.
    return list.indexOf(element, index);
  }

  /**
   * Wrapper for JDK code that uses int CopyOnWriteArrayList.lastIndexOf(T,int).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> int copyonwritearraylist$lastIndexOf(CopyOnWriteArrayList<T> list, T element,
      int index) {
    Runtime.recordVirtualRead(list);
    // Searches backward starting at index. For [x, y, x], lastIndexOf(x, 1) is 0. An index greater
    // than or equal to the size throws IndexOutOfBoundsException.
    return list.lastIndexOf(element, index);
  }

  /**
   * Wrapper for JDK code that uses boolean CopyOnWriteArrayList.addIfAbsent(T).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> boolean copyonwritearraylist$addIfAbsent(CopyOnWriteArrayList<T> list, T element) {
    Runtime.recordVirtualWrite(list);
    // The write is recorded even when element is already present and the list is left unchanged,
    // in which case the result is false.
    return list.addIfAbsent(element);
  }

  /**
   * Wrapper for JDK code that uses int CopyOnWriteArrayList.addAllAbsent(Collection<T>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <T> int copyonwritearraylist$addAllAbsent(CopyOnWriteArrayList<T> list,
      Collection<T> collection) {
    Runtime.recordVirtualWrite(list);
    Runtime.recordVirtualRead(collection);
    // Returns how many elements were added, and duplicates within collection are added only once.
    // A list [a] given collection [a, b, b] gains only b and returns 1.
    return list.addAllAbsent(collection);
  }

  /**
   * Wrapper for JDK code that uses String CopyOnWriteArrayList.toString().
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  public static <T> String copyonwritearraylist$toString(CopyOnWriteArrayList<T> list) {
    Runtime.recordVirtualRead(list);
    return list.toString();
  }

  /**
   * Wrapper for JDK code that uses boolean ConcurrentHashMap.contains(Object).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V> boolean concurrenthashmap$contains(ConcurrentHashMap<K, V> map, Object value) {
    Runtime.recordVirtualRead(map);
    // contains tests values, not keys; it behaves like containsValue.
    return map.contains(value);
  }

  /**
   * Wrapper for JDK code that uses Enumeration<K> ConcurrentHashMap.keys().
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V> Enumeration<K> concurrenthashmap$keys(ConcurrentHashMap<K, V> map) {
    Runtime.recordVirtualRead(map);
    // The Enumeration runs over the live map and may or may not reflect later changes. The read is
    // recorded once, at creation.
    return map.keys();
  }

  /**
   * Wrapper for JDK code that uses Enumeration<V> ConcurrentHashMap.elements().
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V> Enumeration<V> concurrenthashmap$elements(ConcurrentHashMap<K, V> map) {
    Runtime.recordVirtualRead(map);
    // Same rule as keys: the values Enumeration is lazy over the live map, and the read is
    // recorded once.
    return map.elements();
  }

  /**
   * Wrapper for JDK code that uses long ConcurrentHashMap.mappingCount().
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V> long concurrenthashmap$mappingCount(ConcurrentHashMap<K, V> map) {
    Runtime.recordVirtualRead(map);
    // Returns a long because the map can hold more mappings than an int can count. Under
    // concurrent updates the value is an estimate.
    return map.mappingCount();
  }

  /**
   * Wrapper for JDK code that uses KeySetView<K,V> ConcurrentHashMap.keySet().
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V> ConcurrentHashMap.KeySetView<K, V> concurrenthashmap$keySet(
      ConcurrentHashMap<K, V> map) {
    Runtime.recordVirtualRead(map);
    // The key-set view supports remove, which deletes the mapping from the map. The alias lets
    // such a removal be traced back to the map.
    return Runtime.recordVirtualAlias(map.keySet(), map);
  }

  /**
   * Wrapper for JDK code that uses KeySetView<K,V> ConcurrentHashMap.keySet(V).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V> ConcurrentHashMap.KeySetView<K, V> concurrenthashmap$keySet(
      ConcurrentHashMap<K, V> map, V mappedValue) {
    Runtime.recordVirtualRead(map);
    // With a mapped value, the key-set view also accepts add, which puts the key into the map with
    // mappedValue. A write through the view is therefore a write to the map, and the alias
    // attributes it there.
    return Runtime.recordVirtualAlias(map.keySet(mappedValue), map);
  }

  /**
   * Wrapper for JDK code that uses void ConcurrentHashMap.forEach(long,BiConsumer<? super K,? super V>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V> void concurrenthashmap$forEach(ConcurrentHashMap<K, V> map,
      long parallelismThreshold, BiConsumer<? super K, ? super V> action) {
    Runtime.recordVirtualRead(map);
    // When the map's size exceeds parallelismThreshold, the JDK may run the action on common-pool
    // threads. The read is recorded once here, on the calling thread, before any of that work
    // starts. Long.MAX_VALUE forces a sequential traversal; 1 allows the most parallelism.
    map.forEach(parallelismThreshold, action);
  }

  /**
   * Wrapper for JDK code that uses void ConcurrentHashMap.forEach(long,BiFunction<? super K,? super V,? extends U>,Consumer<? super U>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V, U> void concurrenthashmap$forEach(ConcurrentHashMap<K, V> map,
      long parallelismThreshold, BiFunction<? super K, ? super V, ? extends U> transformer,
      Consumer<? super U> action) {
    Runtime.recordVirtualRead(map);
    // The threshold rule is the same as for the single-callback forEach. A null result from
    // transformer is skipped and never passed to action.
    map.forEach(parallelismThreshold, transformer, action);
  }

  /**
   * Wrapper for JDK code that uses U ConcurrentHashMap.search(long,BiFunction<? super K,? super V,? extends U>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V, U> U concurrenthashmap$search(ConcurrentHashMap<K, V> map,
      long parallelismThreshold, BiFunction<? super K, ? super V, ? extends U> searchFunction) {
    Runtime.recordVirtualRead(map);
    // search stops at the first non-null result of searchFunction and returns it, or returns null
    // when nothing matches. Which match is found is not fixed when the search runs in parallel.
    // The whole map counts as read even if the search stops early.
    return map.search(parallelismThreshold, searchFunction);
  }

  /**
   * Wrapper for JDK code that uses U ConcurrentHashMap.reduce(long,BiFunction<? super K,? super V,? extends U>,BiFunction<? super U,? super U,? extends U>).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static <K, V, U> U concurrenthashmap$reduce(ConcurrentHashMap<K, V> map,
      long parallelismThreshold, BiFunction<? super K, ? super V, ? extends U> transformer,
      BiFunction<? super U, ? super U, ? extends U> reducer) {
    Runtime.recordVirtualRead(map);
    // Returns null when the map is empty or every transformer result is null. The reducer must be
    // associative, because a parallel reduction combines partial results in no fixed order.
    return map.reduce(parallelismThreshold, transformer, reducer);
  }
}
