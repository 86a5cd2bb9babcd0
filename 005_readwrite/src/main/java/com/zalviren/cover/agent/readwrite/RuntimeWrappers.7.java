package com.zalviren.cover.agent.readwrite;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.IntUnaryOperator;
import java.util.function.LongBinaryOperator;
import java.util.function.LongUnaryOperator;

/**
 * Static wrappers for the java.util.concurrent.atomic classes. Each takes the receiver as its
 * first parameter, self, followed by the original arguments in their original order. Each is named
 * as the lowercase simple type name, a dollar sign, then the method name. Every wrapper except the
 * two length methods records a read or write on self before delegating. So, provided the record
 * call returns, the access is recorded even when the delegated call then throws, for example on a
 * null self, an out-of-range index or an updater given an object of the wrong class.
 */
public final class RuntimeWrappers {
  /**
   * getAndIncrement both reads and changes the value, but it is recorded only as a write.
   */
  public static int atomicinteger$getAndIncrement(AtomicInteger self) {
    Runtime.recordVirtualWrite(self);
    return self.getAndIncrement();
  }

  public static int atomicinteger$getAndSet(AtomicInteger self, int newValue) {
    Runtime.recordVirtualWrite(self);
    return self.getAndSet(newValue);
  }

  /**
   * Under contention the update function may be applied more than once, but the write is recorded
   * once per call. Like every read-modify-write wrapper here, it is recorded only as a write, with
   * no separate read.
   */
  public static int atomicinteger$getAndUpdate(AtomicInteger self, IntUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndUpdate(updateFunction);
  }

  /**
   * Wraps on overflow: from Integer.MAX_VALUE (2147483647) this returns Integer.MIN_VALUE
   * (-2147483648).
   */
  public static int atomicinteger$incrementAndGet(AtomicInteger self) {
    Runtime.recordVirtualWrite(self);
    return self.incrementAndGet();
  }

  public static int atomicinteger$intValue(AtomicInteger self) {
    Runtime.recordVirtualRead(self);
    return self.intValue();
  }

  /**
   * Recorded as a write at the call, even though other threads may see the new value later than
   * they would after set.
   */
  public static void atomicinteger$lazySet(AtomicInteger self, int newValue) {
    Runtime.recordVirtualWrite(self);
    self.lazySet(newValue);
  }

  public static long atomicinteger$longValue(AtomicInteger self) {
    Runtime.recordVirtualRead(self);
    return self.longValue();
  }

  public static void atomicinteger$set(AtomicInteger self, int newValue) {
    Runtime.recordVirtualWrite(self);
    self.set(newValue);
  }

  /**
   * toString reads the current value, so it is recorded as a read.
   */
  public static String atomicinteger$toString(AtomicInteger self) {
    Runtime.recordVirtualRead(self);
    return self.toString();
  }

  public static int atomicinteger$updateAndGet(AtomicInteger self, IntUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.updateAndGet(updateFunction);
  }

  /**
   * weakCompareAndSet may fail spuriously even when the current value equals expectedValue. It is
   * recorded as a write either way.
   */
  public static boolean atomicinteger$weakCompareAndSet(
      AtomicInteger self, int expectedValue, int newValue) {
    Runtime.recordVirtualWrite(self);
    return self.weakCompareAndSet(expectedValue, newValue);
  }

  /**
   * Keeps only the low 8 bits: a value of 300 gives 44, and 200 gives -56.
   */
  public static byte atomicinteger$byteValue(AtomicInteger self) {
    Runtime.recordVirtualRead(self);
    return self.byteValue();
  }

  /**
   * Keeps only the low 16 bits: a value of 70000 gives 4464.
   */
  public static short atomicinteger$shortValue(AtomicInteger self) {
    Runtime.recordVirtualRead(self);
    return self.shortValue();
  }

  public static long atomiclong$accumulateAndGet(
      AtomicLong self, long x, LongBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.accumulateAndGet(x, accumulatorFunction);
  }

  public static long atomiclong$addAndGet(AtomicLong self, long delta) {
    Runtime.recordVirtualWrite(self);
    return self.addAndGet(delta);
  }

  /**
   * The write is recorded before the attempt, so a compareAndSet that fails and returns false
   * still counts as a write. The same holds for every compareAndSet and weakCompareAndSet wrapper
   * here.
   */
  public static boolean atomiclong$compareAndSet(
      AtomicLong self, long expectedValue, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.compareAndSet(expectedValue, newValue);
  }

  /**
   * Wraps on underflow: from Long.MIN_VALUE this returns Long.MAX_VALUE.
   */
  public static long atomiclong$decrementAndGet(AtomicLong self) {
    Runtime.recordVirtualWrite(self);
    return self.decrementAndGet();
  }

  /**
   * A double holds integers exactly only up to 2^53 in magnitude. Larger values are rounded.
   */
  public static double atomiclong$doubleValue(AtomicLong self) {
    Runtime.recordVirtualRead(self);
    return self.doubleValue();
  }

  /**
   * A float holds integers exactly only up to 2^24 in magnitude: 16777217 becomes 16777216.0.
   */
  public static float atomiclong$floatValue(AtomicLong self) {
    Runtime.recordVirtualRead(self);
    return self.floatValue();
  }

  public static long atomiclong$get(AtomicLong self) {
    Runtime.recordVirtualRead(self);
    return self.get();
  }

  public static long atomiclong$getAndAccumulate(
      AtomicLong self, long x, LongBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAccumulate(x, accumulatorFunction);
  }

  public static long atomiclong$getAndAdd(AtomicLong self, long delta) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAdd(delta);
  }

  public static long atomiclong$getAndDecrement(AtomicLong self) {
    Runtime.recordVirtualWrite(self);
    return self.getAndDecrement();
  }

  public static long atomiclong$getAndIncrement(AtomicLong self) {
    Runtime.recordVirtualWrite(self);
    return self.getAndIncrement();
  }

  public static long atomiclong$getAndSet(AtomicLong self, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.getAndSet(newValue);
  }

  public static long atomiclong$getAndUpdate(AtomicLong self, LongUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndUpdate(updateFunction);
  }

  public static long atomiclong$incrementAndGet(AtomicLong self) {
    Runtime.recordVirtualWrite(self);
    return self.incrementAndGet();
  }

  /**
   * Keeps only the low 32 bits: 4294967301 (2^32 + 5) gives 5.
   */
  public static int atomiclong$intValue(AtomicLong self) {
    Runtime.recordVirtualRead(self);
    return self.intValue();
  }

  public static void atomiclong$lazySet(AtomicLong self, long newValue) {
    Runtime.recordVirtualWrite(self);
    self.lazySet(newValue);
  }

  public static long atomiclong$longValue(AtomicLong self) {
    Runtime.recordVirtualRead(self);
    return self.longValue();
  }

  public static void atomiclong$set(AtomicLong self, long newValue) {
    Runtime.recordVirtualWrite(self);
    self.set(newValue);
  }

  public static String atomiclong$toString(AtomicLong self) {
    Runtime.recordVirtualRead(self);
    return self.toString();
  }

  public static long atomiclong$updateAndGet(AtomicLong self, LongUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.updateAndGet(updateFunction);
  }

  public static boolean atomiclong$weakCompareAndSet(
      AtomicLong self, long expectedValue, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.weakCompareAndSet(expectedValue, newValue);
  }

  /**
   * Keeps only the low 8 bits of the long value, as in atomicinteger$byteValue.
   */
  public static byte atomiclong$byteValue(AtomicLong self) {
    Runtime.recordVirtualRead(self);
    return self.byteValue();
  }

  public static short atomiclong$shortValue(AtomicLong self) {
    Runtime.recordVirtualRead(self);
    return self.shortValue();
  }

  /**
   * Array wrappers record against the whole array object, not element i. Accesses to different
   * indices of one array are recorded against the same object.
   */
  public static int atomicintegerarray$accumulateAndGet(
      AtomicIntegerArray self, int i, int x, IntBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.accumulateAndGet(i, x, accumulatorFunction);
  }

  public static int atomicintegerarray$addAndGet(AtomicIntegerArray self, int i, int delta) {
    Runtime.recordVirtualWrite(self);
    return self.addAndGet(i, delta);
  }

  public static boolean atomicintegerarray$compareAndSet(
      AtomicIntegerArray self, int i, int expectedValue, int newValue) {
    Runtime.recordVirtualWrite(self);
    return self.compareAndSet(i, expectedValue, newValue);
  }

  public static int atomicintegerarray$decrementAndGet(AtomicIntegerArray self, int i) {
    Runtime.recordVirtualWrite(self);
    return self.decrementAndGet(i);
  }

  public static int atomicintegerarray$get(AtomicIntegerArray self, int i) {
    Runtime.recordVirtualRead(self);
    return self.get(i);
  }

  public static int atomicintegerarray$getAndAccumulate(
      AtomicIntegerArray self, int i, int x, IntBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAccumulate(i, x, accumulatorFunction);
  }

  public static int atomicintegerarray$getAndAdd(AtomicIntegerArray self, int i, int delta) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAdd(i, delta);
  }

  public static int atomicintegerarray$getAndDecrement(AtomicIntegerArray self, int i) {
    Runtime.recordVirtualWrite(self);
    return self.getAndDecrement(i);
  }

  public static int atomicintegerarray$getAndIncrement(AtomicIntegerArray self, int i) {
    Runtime.recordVirtualWrite(self);
    return self.getAndIncrement(i);
  }

  public static int atomicintegerarray$getAndSet(AtomicIntegerArray self, int i, int newValue) {
    Runtime.recordVirtualWrite(self);
    return self.getAndSet(i, newValue);
  }

  public static int atomicintegerarray$getAndUpdate(
      AtomicIntegerArray self, int i, IntUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndUpdate(i, updateFunction);
  }

  public static int atomicintegerarray$incrementAndGet(AtomicIntegerArray self, int i) {
    Runtime.recordVirtualWrite(self);
    return self.incrementAndGet(i);
  }

  /**
   * Unlike every other wrapper here, this records nothing. An atomic array's length is fixed when
   * it is constructed, so no write can change what this returns.
   */
  public static int atomicintegerarray$length(AtomicIntegerArray self) {
    return self.length();
  }

  public static void atomicintegerarray$lazySet(AtomicIntegerArray self, int i, int newValue) {
    Runtime.recordVirtualWrite(self);
    self.lazySet(i, newValue);
  }

  public static void atomicintegerarray$set(AtomicIntegerArray self, int i, int newValue) {
    Runtime.recordVirtualWrite(self);
    self.set(i, newValue);
  }

  /**
   * The string covers every element, but the read is recorded once, against the array.
   */
  public static String atomicintegerarray$toString(AtomicIntegerArray self) {
    Runtime.recordVirtualRead(self);
    return self.toString();
  }

  public static int atomicintegerarray$updateAndGet(
      AtomicIntegerArray self, int i, IntUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.updateAndGet(i, updateFunction);
  }

  public static boolean atomicintegerarray$weakCompareAndSet(
      AtomicIntegerArray self, int i, int expectedValue, int newValue) {
    Runtime.recordVirtualWrite(self);
    return self.weakCompareAndSet(i, expectedValue, newValue);
  }

  /**
   * As with AtomicIntegerArray, accesses are recorded per array, not per index.
   */
  public static long atomiclongarray$accumulateAndGet(
      AtomicLongArray self, int i, long x, LongBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.accumulateAndGet(i, x, accumulatorFunction);
  }

  public static long atomiclongarray$addAndGet(AtomicLongArray self, int i, long delta) {
    Runtime.recordVirtualWrite(self);
    return self.addAndGet(i, delta);
  }

  public static boolean atomiclongarray$compareAndSet(
      AtomicLongArray self, int i, long expectedValue, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.compareAndSet(i, expectedValue, newValue);
  }

  public static long atomiclongarray$decrementAndGet(AtomicLongArray self, int i) {
    Runtime.recordVirtualWrite(self);
    return self.decrementAndGet(i);
  }

  public static long atomiclongarray$get(AtomicLongArray self, int i) {
    Runtime.recordVirtualRead(self);
    return self.get(i);
  }

  public static long atomiclongarray$getAndAccumulate(
      AtomicLongArray self, int i, long x, LongBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAccumulate(i, x, accumulatorFunction);
  }

  public static long atomiclongarray$getAndAdd(AtomicLongArray self, int i, long delta) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAdd(i, delta);
  }

  public static long atomiclongarray$getAndDecrement(AtomicLongArray self, int i) {
    Runtime.recordVirtualWrite(self);
    return self.getAndDecrement(i);
  }

  public static long atomiclongarray$getAndIncrement(AtomicLongArray self, int i) {
    Runtime.recordVirtualWrite(self);
    return self.getAndIncrement(i);
  }

  public static long atomiclongarray$getAndSet(AtomicLongArray self, int i, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.getAndSet(i, newValue);
  }

  public static long atomiclongarray$getAndUpdate(
      AtomicLongArray self, int i, LongUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndUpdate(i, updateFunction);
  }

  public static long atomiclongarray$incrementAndGet(AtomicLongArray self, int i) {
    Runtime.recordVirtualWrite(self);
    return self.incrementAndGet(i);
  }

  public static void atomiclongarray$lazySet(AtomicLongArray self, int i, long newValue) {
    Runtime.recordVirtualWrite(self);
    self.lazySet(i, newValue);
  }

  /**
   * As with atomicintegerarray$length, no access is recorded because the length cannot change.
   */
  public static int atomiclongarray$length(AtomicLongArray self) {
    return self.length();
  }

  public static void atomiclongarray$set(AtomicLongArray self, int i, long newValue) {
    Runtime.recordVirtualWrite(self);
    self.set(i, newValue);
  }

  public static String atomiclongarray$toString(AtomicLongArray self) {
    Runtime.recordVirtualRead(self);
    return self.toString();
  }

  public static long atomiclongarray$updateAndGet(
      AtomicLongArray self, int i, LongUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.updateAndGet(i, updateFunction);
  }

  public static boolean atomiclongarray$weakCompareAndSet(
      AtomicLongArray self, int i, long expectedValue, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.weakCompareAndSet(i, expectedValue, newValue);
  }

  /**
   * Field-updater wrappers record against the updater self, not against object, whose field
   * actually changes. Updates to two different objects through one updater are recorded against
   * the same updater. Updates to one field through two updater instances are recorded against two.
   */
  public static <T> int atomicintegerfieldupdater$accumulateAndGet(
      AtomicIntegerFieldUpdater<T> self,
      T object,
      int x,
      IntBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.accumulateAndGet(object, x, accumulatorFunction);
  }

  public static <T> int atomicintegerfieldupdater$addAndGet(
      AtomicIntegerFieldUpdater<T> self, T object, int delta) {
    Runtime.recordVirtualWrite(self);
    return self.addAndGet(object, delta);
  }

  public static <T> boolean atomicintegerfieldupdater$compareAndSet(
      AtomicIntegerFieldUpdater<T> self, T object, int expectedValue, int newValue) {
    Runtime.recordVirtualWrite(self);
    return self.compareAndSet(object, expectedValue, newValue);
  }

  public static <T> int atomicintegerfieldupdater$decrementAndGet(
      AtomicIntegerFieldUpdater<T> self, T object) {
    Runtime.recordVirtualWrite(self);
    return self.decrementAndGet(object);
  }

  public static <T> int atomicintegerfieldupdater$get(AtomicIntegerFieldUpdater<T> self, T object) {
    Runtime.recordVirtualRead(self);
    return self.get(object);
  }

  public static <T> int atomicintegerfieldupdater$getAndAccumulate(
      AtomicIntegerFieldUpdater<T> self,
      T object,
      int x,
      IntBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAccumulate(object, x, accumulatorFunction);
  }

  public static <T> int atomicintegerfieldupdater$getAndAdd(
      AtomicIntegerFieldUpdater<T> self, T object, int delta) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAdd(object, delta);
  }

  public static <T> int atomicintegerfieldupdater$getAndDecrement(
      AtomicIntegerFieldUpdater<T> self, T object) {
    Runtime.recordVirtualWrite(self);
    return self.getAndDecrement(object);
  }

  public static <T> int atomicintegerfieldupdater$getAndIncrement(
      AtomicIntegerFieldUpdater<T> self, T object) {
    Runtime.recordVirtualWrite(self);
    return self.getAndIncrement(object);
  }

  public static <T> int atomicintegerfieldupdater$getAndSet(
      AtomicIntegerFieldUpdater<T> self, T object, int newValue) {
    Runtime.recordVirtualWrite(self);
    return self.getAndSet(object, newValue);
  }

  public static <T> int atomicintegerfieldupdater$getAndUpdate(
      AtomicIntegerFieldUpdater<T> self, T object, IntUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndUpdate(object, updateFunction);
  }

  public static <T> int atomicintegerfieldupdater$incrementAndGet(
      AtomicIntegerFieldUpdater<T> self, T object) {
    Runtime.recordVirtualWrite(self);
    return self.incrementAndGet(object);
  }

  public static <T> void atomicintegerfieldupdater$lazySet(
      AtomicIntegerFieldUpdater<T> self, T object, int newValue) {
    Runtime.recordVirtualWrite(self);
    self.lazySet(object, newValue);
  }

  public static <T> void atomicintegerfieldupdater$set(
      AtomicIntegerFieldUpdater<T> self, T object, int newValue) {
    Runtime.recordVirtualWrite(self);
    self.set(object, newValue);
  }

  /**
   * This records and delegates exactly as atomicintegerfieldupdater$set does, under the unprefixed
   * name set.
   */
  public static <T> void set(AtomicIntegerFieldUpdater<T> self, T object, int newValue) {
    Runtime.recordVirtualWrite(self);
    self.set(object, newValue);
  }

  public static <T> int atomicintegerfieldupdater$updateAndGet(
      AtomicIntegerFieldUpdater<T> self, T object, IntUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.updateAndGet(object, updateFunction);
  }

  public static <T> boolean atomicintegerfieldupdater$weakCompareAndSet(
      AtomicIntegerFieldUpdater<T> self, T object, int expectedValue, int newValue) {
    Runtime.recordVirtualWrite(self);
    return self.weakCompareAndSet(object, expectedValue, newValue);
  }

  /**
   * As with the integer field updater, accesses are recorded against the updater, not against
   * object.
   */
  public static <T> long atomiclongfieldupdater$accumulateAndGet(
      AtomicLongFieldUpdater<T> self,
      T object,
      long x,
      LongBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.accumulateAndGet(object, x, accumulatorFunction);
  }

  public static <T> long atomiclongfieldupdater$addAndGet(
      AtomicLongFieldUpdater<T> self, T object, long delta) {
    Runtime.recordVirtualWrite(self);
    return self.addAndGet(object, delta);
  }

  public static <T> boolean atomiclongfieldupdater$compareAndSet(
      AtomicLongFieldUpdater<T> self, T object, long expectedValue, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.compareAndSet(object, expectedValue, newValue);
  }

  public static <T> long atomiclongfieldupdater$decrementAndGet(
      AtomicLongFieldUpdater<T> self, T object) {
    Runtime.recordVirtualWrite(self);
    return self.decrementAndGet(object);
  }

  public static <T> long atomiclongfieldupdater$get(AtomicLongFieldUpdater<T> self, T object) {
    Runtime.recordVirtualRead(self);
    return self.get(object);
  }

  public static <T> long atomiclongfieldupdater$getAndAccumulate(
      AtomicLongFieldUpdater<T> self,
      T object,
      long x,
      LongBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAccumulate(object, x, accumulatorFunction);
  }

  public static <T> long atomiclongfieldupdater$getAndAdd(
      AtomicLongFieldUpdater<T> self, T object, long delta) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAdd(object, delta);
  }

  public static <T> long atomiclongfieldupdater$getAndDecrement(
      AtomicLongFieldUpdater<T> self, T object) {
    Runtime.recordVirtualWrite(self);
    return self.getAndDecrement(object);
  }

  public static <T> long atomiclongfieldupdater$getAndIncrement(
      AtomicLongFieldUpdater<T> self, T object) {
    Runtime.recordVirtualWrite(self);
    return self.getAndIncrement(object);
  }

  public static <T> long atomiclongfieldupdater$getAndSet(
      AtomicLongFieldUpdater<T> self, T object, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.getAndSet(object, newValue);
  }

  public static <T> long atomiclongfieldupdater$getAndUpdate(
      AtomicLongFieldUpdater<T> self, T object, LongUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndUpdate(object, updateFunction);
  }

  public static <T> long atomiclongfieldupdater$incrementAndGet(
      AtomicLongFieldUpdater<T> self, T object) {
    Runtime.recordVirtualWrite(self);
    return self.incrementAndGet(object);
  }

  public static <T> void atomiclongfieldupdater$lazySet(
      AtomicLongFieldUpdater<T> self, T object, long newValue) {
    Runtime.recordVirtualWrite(self);
    self.lazySet(object, newValue);
  }

  public static <T> void atomiclongfieldupdater$set(
      AtomicLongFieldUpdater<T> self, T object, long newValue) {
    Runtime.recordVirtualWrite(self);
    self.set(object, newValue);
  }

  public static <T> long atomiclongfieldupdater$updateAndGet(
      AtomicLongFieldUpdater<T> self, T object, LongUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.updateAndGet(object, updateFunction);
  }

  public static <T> boolean atomiclongfieldupdater$weakCompareAndSet(
      AtomicLongFieldUpdater<T> self, T object, long expectedValue, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.weakCompareAndSet(object, expectedValue, newValue);
  }

  /**
   * The accumulator may be reapplied under contention, but one write is recorded per call.
   */
  public static <T> T atomicreference$accumulateAndGet(
      AtomicReference<T> self, T x, BinaryOperator<T> accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.accumulateAndGet(x, accumulatorFunction);
  }

  /**
   * AtomicReference compares expectedValue by identity (==), not equals. The call is recorded as a
   * write whether or not the swap happens.
   */
  public static <T> boolean atomicreference$compareAndSet(
      AtomicReference<T> self, T expectedValue, T newValue) {
    Runtime.recordVirtualWrite(self);
    return self.compareAndSet(expectedValue, newValue);
  }

  public static <T> T atomicreference$get(AtomicReference<T> self) {
    Runtime.recordVirtualRead(self);
    return self.get();
  }
}
