package com.zalviren.cover.agent.readwrite;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Spliterator;
import java.util.function.BinaryOperator;
import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;
import java.util.function.IntToLongFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Static counterparts of java.util.Arrays methods. Each one hands its array arguments to Runtime
 * as either a read or a write, then calls the Arrays overload with the same arguments and returns
 * its result unchanged. The record call always comes first, so it is made even when the Arrays
 * call then throws.
 */
public final class RuntimeWrappers {

  /**
   * Bad bounds are rejected only after the read is recorded. If from is greater than to, the copy
   * throws IllegalArgumentException. If from is outside 0..length, it throws
   * ArrayIndexOutOfBoundsException. A to past the end is allowed and pads with default values:
   * copying a length 3 array from 1 to 5 gives length 4, and its last two slots are 0.
   */
  public static byte[] static$$java__util__Arrays$$copyOfRange(byte[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to);
  }

  public static char[] static$$java__util__Arrays$$copyOfRange(char[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to);
  }

  public static double[] static$$java__util__Arrays$$copyOfRange(
      double[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to);
  }

  public static float[] static$$java__util__Arrays$$copyOfRange(
      float[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to);
  }

  public static int[] static$$java__util__Arrays$$copyOfRange(int[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to);
  }

  public static long[] static$$java__util__Arrays$$copyOfRange(long[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to);
  }

  public static short[] static$$java__util__Arrays$$copyOfRange(
      short[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to);
  }

  public static <T> T[] static$$java__util__Arrays$$copyOfRange(T[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to);
  }

  /**
   * Only the source array is recorded. The array returned by the copy is handed back without any
   * record. With newType, a source element that does not fit the new component type makes the copy
   * fail with ArrayStoreException after the read is already recorded.
   */
  public static <T, U> T[] static$$java__util__Arrays$$copyOfRange(
      U[] original, int from, int to, Class<? extends T[]> newType) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to, newType);
  }

  /**
   * deepEquals descends into nested arrays, but only the two top-level arrays are recorded.
   * Arrays.deepEquals accepts null and returns true when both are null, so the record calls may
   * receive null with no exception following.
   */
  public static boolean static$$java__util__Arrays$$deepEquals(Object[] a1, Object[] a2) {
    Runtime.recordVirtualRead(a1);
    Runtime.recordVirtualRead(a2);
    return Arrays.deepEquals(a1, a2);
  }

  /**
   * Only the top-level array is recorded, although nested arrays are hashed too. A null array
   * hashes to 0 without throwing.
   */
  public static int static$$java__util__Arrays$$deepHashCode(Object[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.deepHashCode(a);
  }

  /**
   * Only the top-level array is recorded, although nested arrays are printed too. A null array
   * yields "null" without throwing.
   */
  public static String static$$java__util__Arrays$$deepToString(Object[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.deepToString(a);
  }

  /**
   * Both arrays are recorded as read even when Arrays.equals can answer without touching elements.
   * That happens when the lengths differ or the same array is passed twice. Null is accepted, and
   * two nulls compare equal.
   */
  public static boolean static$$java__util__Arrays$$equals(boolean[] a, boolean[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  public static boolean static$$java__util__Arrays$$equals(byte[] a, byte[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  public static boolean static$$java__util__Arrays$$equals(char[] a, char[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  public static boolean static$$java__util__Arrays$$equals(double[] a, double[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  public static boolean static$$java__util__Arrays$$equals(float[] a, float[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  public static boolean static$$java__util__Arrays$$equals(int[] a, int[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  public static boolean static$$java__util__Arrays$$equals(long[] a, long[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  public static boolean static$$java__util__Arrays$$equals(Object[] a, Object[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  public static boolean static$$java__util__Arrays$$equals(short[] a, short[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  public static void static$$java__util__Arrays$$fill(boolean[] a, boolean val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  /**
   * The write is recorded before the range is checked, so an out-of-order or out-of-bounds range
   * still leaves a write on record. An empty range such as fromIndex 2 and toIndex 2 changes
   * nothing but is still recorded as a write.
   */
  public static void static$$java__util__Arrays$$fill(
      boolean[] a, int fromIndex, int toIndex, boolean val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  public static void static$$java__util__Arrays$$fill(byte[] a, byte val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  public static void static$$java__util__Arrays$$fill(byte[] a, int fromIndex, int toIndex, byte val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  public static void static$$java__util__Arrays$$fill(char[] a, char val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  public static void static$$java__util__Arrays$$fill(char[] a, int fromIndex, int toIndex, char val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  public static void static$$java__util__Arrays$$fill(double[] a, double val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  public static void static$$java__util__Arrays$$fill(
      double[] a, int fromIndex, int toIndex, double val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  public static void static$$java__util__Arrays$$fill(float[] a, float val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  public static void static$$java__util__Arrays$$fill(float[] a, int fromIndex, int toIndex, float val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  public static void static$$java__util__Arrays$$fill(int[] a, int val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  public static void static$$java__util__Arrays$$fill(int[] a, int fromIndex, int toIndex, int val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  public static void static$$java__util__Arrays$$fill(long[] a, long val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  public static void static$$java__util__Arrays$$fill(long[] a, int fromIndex, int toIndex, long val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  /**
   * A val whose type the array's component type cannot hold makes the fill throw
   * ArrayStoreException after the write is already recorded.
   */
  public static void static$$java__util__Arrays$$fill(Object[] a, Object val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  public static void static$$java__util__Arrays$$fill(
      Object[] a, int fromIndex, int toIndex, Object val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  public static void static$$java__util__Arrays$$fill(short[] a, short val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  public static void static$$java__util__Arrays$$fill(short[] a, int fromIndex, int toIndex, short val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  /**
   * A null array hashes to 0 without throwing, so the record call may receive null here.
   */
  public static int static$$java__util__Arrays$$hashCode(boolean[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(byte[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(char[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(double[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(float[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(int[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(long[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(Object[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  public static int static$$java__util__Arrays$$hashCode(short[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  /**
   * The prefix operation reads every element as well as overwriting it, yet only a write is
   * recorded. The work may be split across fork-join pool threads, so the record is made on the
   * calling thread before any of it starts. Reads made by op itself are not recorded here.
   */
  public static void static$$java__util__Arrays$$parallelPrefix(
      double[] array, DoubleBinaryOperator op) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelPrefix(array, op);
  }

  public static void static$$java__util__Arrays$$parallelPrefix(
      double[] array, int fromIndex, int toIndex, DoubleBinaryOperator op) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelPrefix(array, fromIndex, toIndex, op);
  }

  public static void static$$java__util__Arrays$$parallelPrefix(int[] array, IntBinaryOperator op) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelPrefix(array, op);
  }

  public static void static$$java__util__Arrays$$parallelPrefix(
      int[] array, int fromIndex, int toIndex, IntBinaryOperator op) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelPrefix(array, fromIndex, toIndex, op);
  }

  public static void static$$java__util__Arrays$$parallelPrefix(
      long[] array, LongBinaryOperator op) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelPrefix(array, op);
  }

  public static void static$$java__util__Arrays$$parallelPrefix(
      long[] array, int fromIndex, int toIndex, LongBinaryOperator op) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelPrefix(array, fromIndex, toIndex, op);
  }

  public static <T> void static$$java__util__Arrays$$parallelPrefix(
      T[] array, BinaryOperator<T> op) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelPrefix(array, op);
  }

  public static <T> void static$$java__util__Arrays$$parallelPrefix(
      T[] array, int fromIndex, int toIndex, BinaryOperator<T> op) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelPrefix(array, fromIndex, toIndex, op);
  }

  /**
   * The generator is called once per index. Any state it touches is outside this record. The
   * array's old contents are not read, which fits recording only a write.
   */
  public static void static$$java__util__Arrays$$parallelSetAll(
      double[] array, IntToDoubleFunction generator) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelSetAll(array, generator);
  }

  public static void static$$java__util__Arrays$$parallelSetAll(int[] array, IntUnaryOperator generator) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelSetAll(array, generator);
  }

  public static void static$$java__util__Arrays$$parallelSetAll(
      long[] array, IntToLongFunction generator) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelSetAll(array, generator);
  }

  public static <T> void static$$java__util__Arrays$$parallelSetAll(
      T[] array, IntFunction<? extends T> generator) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelSetAll(array, generator);
  }

  /**
   * Sorting reads and reorders the elements, but only a write is recorded. The sort itself may run
   * on fork-join pool threads after the record is made.
   */
  public static void static$$java__util__Arrays$$parallelSort(byte[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(char[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(double[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(float[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(int[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(long[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a);
  }

  public static void static$$java__util__Arrays$$parallelSort(short[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a);
  }

  public static <T extends Comparable<T>> void static$$java__util__Arrays$$parallelSort(T[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a);
  }

  /**
   * The comparator is called by the sort on possibly several threads. Anything it reads is not
   * recorded by this method.
   */
  public static <T> void static$$java__util__Arrays$$parallelSort(T[] a, Comparator<T> cmp) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, cmp);
  }

  public static void static$$java__util__Arrays$$parallelSort(byte[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(char[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(
      double[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(float[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(int[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(long[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$parallelSort(short[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static <T extends Comparable<T>> void static$$java__util__Arrays$$parallelSort(
      T[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex);
  }

  public static <T> void static$$java__util__Arrays$$parallelSort(
      T[] a, int fromIndex, int toIndex, Comparator<T> cmp) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex, cmp);
  }

  /**
   * The generator is called in index order on the calling thread. Any state it touches is outside
   * this record.
   */
  public static void static$$java__util__Arrays$$setAll(double[] array, IntToDoubleFunction generator) {
    Runtime.recordVirtualWrite(array);
    Arrays.setAll(array, generator);
  }

  public static void static$$java__util__Arrays$$setAll(int[] array, IntUnaryOperator generator) {
    Runtime.recordVirtualWrite(array);
    Arrays.setAll(array, generator);
  }

  public static void static$$java__util__Arrays$$setAll(long[] array, IntToLongFunction generator) {
    Runtime.recordVirtualWrite(array);
    Arrays.setAll(array, generator);
  }

  public static <T> void static$$java__util__Arrays$$setAll(
      T[] array, IntFunction<? extends T> generator) {
    Runtime.recordVirtualWrite(array);
    Arrays.setAll(array, generator);
  }

  /**
   * Sorting reads and reorders the elements, but only a write is recorded. An empty or
   * single-element array is still recorded as written even though nothing moves.
   */
  public static void static$$java__util__Arrays$$sort(byte[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(char[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(double[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(float[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(int[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(long[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a);
  }

  public static void static$$java__util__Arrays$$sort(short[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a);
  }

  public static <T extends Object & Comparable<T>> void static$$java__util__Arrays$$sort(T[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a);
  }

  /**
   * The comparator is called during the sort. Anything it reads is not recorded here. A comparator
   * that throws leaves the array partly reordered, with the write already on record.
   */
  public static <T> void static$$java__util__Arrays$$sort(T[] a, Comparator<T> cmp) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, cmp);
  }

  public static void static$$java__util__Arrays$$sort(byte[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(char[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(double[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(float[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(int[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(long[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex);
  }

  public static void static$$java__util__Arrays$$sort(short[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex);
  }

  public static <T extends Object & Comparable<T>> void static$$java__util__Arrays$$sort(
      T[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex);
  }

  /**
   * The range is checked only after the write is recorded. If fromIndex is greater than toIndex,
   * the sort throws IllegalArgumentException. A range outside the array throws
   * ArrayIndexOutOfBoundsException.
   */
  public static <T> void static$$java__util__Arrays$$sort(
      T[] a, int fromIndex, int toIndex, Comparator<T> cmp) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex, cmp);
  }

  /**
   * The read is recorded once, when the spliterator is created. The elements are only read later,
   * during traversal. Writes made to the array between creation and traversal are seen by the
   * traversal but cause no further record from this method.
   */
  public static Spliterator.OfDouble static$$java__util__Arrays$$spliterator(double[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.spliterator(array);
  }

  public static Spliterator.OfDouble static$$java__util__Arrays$$spliterator(
      double[] array, int startInclusive, int endExclusive) {
    Runtime.recordVirtualRead(array);
    return Arrays.spliterator(array, startInclusive, endExclusive);
  }

  public static Spliterator.OfInt static$$java__util__Arrays$$spliterator(int[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.spliterator(array);
  }

  public static Spliterator.OfInt static$$java__util__Arrays$$spliterator(
      int[] array, int startInclusive, int endExclusive) {
    Runtime.recordVirtualRead(array);
    return Arrays.spliterator(array, startInclusive, endExclusive);
  }

  public static Spliterator.OfLong static$$java__util__Arrays$$spliterator(long[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.spliterator(array);
  }

  public static Spliterator.OfLong static$$java__util__Arrays$$spliterator(
      long[] array, int startInclusive, int endExclusive) {
    Runtime.recordVirtualRead(array);
    return Arrays.spliterator(array, startInclusive, endExclusive);
  }

  public static <T> Spliterator<T> static$$java__util__Arrays$$spliterator(T[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.spliterator(array);
  }

  public static <T> Spliterator<T> static$$java__util__Arrays$$spliterator(
      T[] array, int startInclusive, int endExclusive) {
    Runtime.recordVirtualRead(array);
    return Arrays.spliterator(array, startInclusive, endExclusive);
  }

}
