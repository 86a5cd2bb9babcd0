package com.zalviren.cover.agent.readwrite;

import java.io.StringWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper methods for recording reads and writes of stateful objects
 */
public final class RuntimeWrappers {

  /**
   * Each wrapper takes the receiver as its first parameter, tthis, then the wrapped method's
   * arguments in their original order, and returns what that call returns. The name is the
   * lowercased owner type, '$', then the method name, and overloads share a name and differ by
   * parameter types. Recording always comes before the call, so an exception from the call or from
   * the operator still leaves the access recorded. Under contention the library may run the
   * operator more than once, but only one write is recorded.
   */
  public static <T> T atomicreference$getAndAccumulate(java.util.concurrent.atomic.AtomicReference<T> tthis, T value, java.util.function.BinaryOperator<T> operator) {
    
    
    Runtime.recordVirtualWrite(tthis);

    return (T)tthis.getAndAccumulate(value, operator);
  }

  public static <T> T atomicreference$getAndSet(java.util.concurrent.atomic.AtomicReference<T> tthis, T newValue) {
    Runtime.recordVirtualWrite(tthis);

    return (T)tthis.getAndSet(newValue);
  }
  public static <T> T atomicreference$getAndUpdate(java.util.concurrent.atomic.AtomicReference<T> tthis, java.util.function.UnaryOperator<T> operator) {
    Runtime.recordVirtualWrite(tthis);

    return (T)tthis.getAndUpdate(operator);
  }
  public static <T> void atomicreference$lazySet(java.util.concurrent.atomic.AtomicReference<T> tthis, T newValue) {
    Runtime.recordVirtualWrite(tthis);

    // lazySet is recorded as a write at the call, although other threads may see the new value
    // later.
    tthis.lazySet(newValue);
  }
  public static <T> void atomicreference$set(java.util.concurrent.atomic.AtomicReference<T> tthis, T newValue) {
    Runtime.recordVirtualWrite(tthis);

    tthis.set(newValue);
  }
  public static <T> String atomicreference$toString(java.util.concurrent.atomic.AtomicReference<T> tthis) {
    Runtime.recordVirtualRead(tthis);

    // toString reads the current value, so it is recorded as a read.
    return (java.lang.String)tthis.toString();
  }
  public static <T> T atomicreference$updateAndGet(java.util.concurrent.atomic.AtomicReference<T> tthis, java.util.function.UnaryOperator<T> operator) {
    Runtime.recordVirtualWrite(tthis);

    return (T)tthis.updateAndGet(operator);
  }
  public static <T> boolean atomicreference$weakCompareAndSet(java.util.concurrent.atomic.AtomicReference<T> tthis, T expected, T newValue) {
    // weakCompareAndSet may fail spuriously, and the write is recorded anyway.
    Runtime.recordVirtualWrite(tthis);

    return (boolean)tthis.weakCompareAndSet(expected, newValue);
  }

  public static <T> T atomicreferencearray$accumulateAndGet(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, T value, java.util.function.BinaryOperator<T> operator) {
    
    Runtime.recordVirtualWrite(tthis);

    return (T)tthis.accumulateAndGet(index, value, operator);
  }

  public static <T> boolean atomicreferencearray$compareAndSet(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, T expected, T newValue) {
    
    // The write is recorded before the compare, so it is recorded even when the compare fails and
    // false is returned. The same holds for every compare-and-set and weakCompareAndSet wrapper
    // here.
    Runtime.recordVirtualWrite(tthis);

    return (boolean)tthis.compareAndSet(index, expected, newValue);
  }

  /**
   * An index out of range still has its read recorded before get throws IndexOutOfBoundsException.
   */
  public static <T> T atomicreferencearray$get(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index) {
    Runtime.recordVirtualRead(tthis);

    return tthis.get(index);
  }

  public static <T> T atomicreferencearray$getAndAccumulate(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, T value, java.util.function.BinaryOperator<T> operator) {
    Runtime.recordVirtualWrite(tthis);
    return (T)tthis.getAndAccumulate(index, value, operator);
  }

  public static <T> T atomicreferencearray$getAndSet(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, T newValue) {
    Runtime.recordVirtualWrite(tthis);
    return (T)tthis.getAndSet(index, newValue);
  }

  public static <T> T atomicreferencearray$getAndUpdate(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, java.util.function.UnaryOperator<T> operator) {
    Runtime.recordVirtualWrite(tthis);
    return (T)tthis.getAndUpdate(index, operator);
  }

  public static <T> void atomicreferencearray$lazySet(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, T newValue) {
    Runtime.recordVirtualWrite(tthis);
    tthis.lazySet(index, newValue);
  }

  public static <T> int atomicreferencearray$length(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis) {
    // Nothing is recorded because an AtomicReferenceArray's length is fixed when it is built, so
    // this reads no changing state.
    return tthis.length();
  }

  public static <T> void atomicreferencearray$set(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, T newValue) {
    Runtime.recordVirtualWrite(tthis);
    tthis.set(index, newValue);
  }

  public static <T> String atomicreferencearray$toString(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis) {
    Runtime.recordVirtualRead(tthis);
    return (java.lang.String)tthis.toString();
  }

  public static <T> T atomicreferencearray$updateAndGet(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, java.util.function.UnaryOperator<T> operator) {
    Runtime.recordVirtualWrite(tthis);
    return (T)tthis.updateAndGet(index, operator);
  }

  public static <T> boolean atomicreferencearray$weakCompareAndSet(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, T expected, T newValue) {
    Runtime.recordVirtualWrite(tthis);
    return (boolean)tthis.weakCompareAndSet(index, expected, newValue);
  }

  public static <T, U> T atomicreferencefieldupdater$accumulateAndGet(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, T value, java.util.function.BinaryOperator<T> operator) {
    
    
    // For field updaters, accesses are recorded against the updater tthis, and obj is not passed
    // to Runtime.
    Runtime.recordVirtualWrite(tthis);
    return (T)tthis.accumulateAndGet(obj, value, operator);
  }

  public static <T, U> boolean atomicreferencefieldupdater$compareAndSet(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, T expected, T newValue) {
    
    Runtime.recordVirtualWrite(tthis);
    return (boolean)tthis.compareAndSet(obj, expected, newValue);
  }

  public static <T, U> T atomicreferencefieldupdater$get(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj) {
    Runtime.recordVirtualRead(tthis);
    return (T)tthis.get(obj);
  }

  public static <T, U> T atomicreferencefieldupdater$getAndAccumulate(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, T value, java.util.function.BinaryOperator<T> operator) {
    Runtime.recordVirtualWrite(tthis);
    return (T)tthis.getAndAccumulate(obj, value, operator);
  }

  public static <T, U> T atomicreferencefieldupdater$getAndSet(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, T newValue) {
    Runtime.recordVirtualWrite(tthis);
    return (T)tthis.getAndSet(obj, newValue);
  }

  public static <T, U> T atomicreferencefieldupdater$getAndUpdate(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, java.util.function.UnaryOperator<T> operator) {
    Runtime.recordVirtualWrite(tthis);
    return (T)tthis.getAndUpdate(obj, operator);
  }

  public static <T, U> void atomicreferencefieldupdater$lazySet(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, T newValue) {
    Runtime.recordVirtualWrite(tthis);
    tthis.lazySet(obj, newValue);
  }

  public static <T, U> void atomicreferencefieldupdater$set(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, T newValue) {
    Runtime.recordVirtualWrite(tthis);
    tthis.set(obj, newValue);
  }

  public static <T, U> T atomicreferencefieldupdater$updateAndGet(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, java.util.function.UnaryOperator<T> operator) {
    Runtime.recordVirtualWrite(tthis);
    return (T)tthis.updateAndGet(obj, operator);
  }

  public static <T, U> boolean atomicreferencefieldupdater$weakCompareAndSet(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, T expected, T newValue) {
    Runtime.recordVirtualWrite(tthis);
    return (boolean)tthis.weakCompareAndSet(obj, expected, newValue);
  }

  public static <T> boolean atomicmarkablereference$attemptMark(java.util.concurrent.atomic.AtomicMarkableReference<T> tthis, T expectedReference, boolean newMark) {
    Runtime.recordVirtualWrite(tthis);
    // attemptMark changes only the mark. It is still recorded as a write of the holder, whether or
    // not the mark is applied.
    return (boolean)tthis.attemptMark(expectedReference, newMark);
  }

  public static <T> boolean atomicmarkablereference$compareAndSet(java.util.concurrent.atomic.AtomicMarkableReference<T> tthis, T expectedReference, T newReference, boolean expectedMark, boolean newMark) {
    Runtime.recordVirtualWrite(tthis);
    return (boolean)tthis.compareAndSet(expectedReference, newReference, expectedMark, newMark);
  }

  public static <T> T atomicmarkablereference$get(java.util.concurrent.atomic.AtomicMarkableReference<T> tthis, boolean[] markHolder) {
    Runtime.recordVirtualRead(tthis);
    // get copies the current mark into markHolder[0], so the caller's array is recorded as written
    // as well as the reference being read. Both are recorded before the call, so a null or empty
    // markHolder that makes get throw still leaves them recorded.
    Runtime.recordVirtualWrite(markHolder);
    return (T)tthis.get(markHolder);
  }

  public static <T> T atomicmarkablereferecen$getReference(java.util.concurrent.atomic.AtomicMarkableReference<T> tthis) {
    Runtime.recordVirtualRead(tthis);
    return (T)tthis.getReference();
  }

  public static <T> boolean atomicmarkablereferecen$isMarked(java.util.concurrent.atomic.AtomicMarkableReference<T> tthis) {
    Runtime.recordVirtualRead(tthis);
    return (boolean)tthis.isMarked();
  }

  public static <T> void atomicmarkablereference$set(java.util.concurrent.atomic.AtomicMarkableReference<T> tthis, T newReference, boolean newMark) {
    Runtime.recordVirtualWrite(tthis);
    tthis.set(newReference, newMark);
  }

  public static <T> boolean atomicmarkablereference$weakCompareAndSet(java.util.concurrent.atomic.AtomicMarkableReference<T> tthis, T expectedReference, T newReference, boolean expectedMark, boolean newMark) {
    Runtime.recordVirtualWrite(tthis);
    return (boolean)tthis.weakCompareAndSet(expectedReference, newReference, expectedMark, newMark);
  }

  /**
   * attemptStamp, like attemptMark, counts as a write even when the expected reference does not
   * match.
   */
  public static <T> boolean atomicstampedreference$attemptStamp(java.util.concurrent.atomic.AtomicStampedReference<T> tthis, T expectedReference, int newStamp) {
    Runtime.recordVirtualWrite(tthis);
    return (boolean)tthis.attemptStamp(expectedReference, newStamp);
  }

  public static <T> boolean atomicstampedreference$compareAndSet(java.util.concurrent.atomic.AtomicStampedReference<T> tthis, T expectedReference, T newReference, int expectedStamp, int newStamp) {
    Runtime.recordVirtualWrite(tthis);
    return (boolean)tthis.compareAndSet(expectedReference, newReference, expectedStamp, newStamp);
  }

  public static <T> T atomicstampedreference$get(java.util.concurrent.atomic.AtomicStampedReference<T> tthis, int[] stampHolder) {
    Runtime.recordVirtualRead(tthis);
    // As with the markable form, get fills stampHolder[0] with the stamp. The array therefore
    // counts as a write alongside the read of the reference.
    Runtime.recordVirtualWrite(stampHolder);
    return (T)tthis.get(stampHolder);
  }

  public static <T> T atomicstampedreferecen$getReference(java.util.concurrent.atomic.AtomicStampedReference<T> tthis) {
    Runtime.recordVirtualRead(tthis);
    return (T)tthis.getReference();
  }

  public static <T> int atomicstampedreferecen$getStamp(java.util.concurrent.atomic.AtomicStampedReference<T> tthis) {
    Runtime.recordVirtualRead(tthis);
    return (int)tthis.getStamp();
  }

  public static <T> void atomicstampedreference$set(java.util.concurrent.atomic.AtomicStampedReference<T> tthis, T newReference, int newStamp) {
    Runtime.recordVirtualWrite(tthis);
    tthis.set(newReference, newStamp);
  }

  public static <T> boolean atomicstampedreference$weakCompareAndSet(java.util.concurrent.atomic.AtomicStampedReference<T> tthis, T expectedReference, T newReference, int expectedStamp, int newStamp) {
    Runtime.recordVirtualWrite(tthis);
    return (boolean)tthis.weakCompareAndSet(expectedReference, newReference, expectedStamp, newStamp);
  }

  /**
   * Every accumulate is a write, even when the result leaves the value unchanged. For example,
   * with a max function and a current value of 5, accumulate(3) still leaves 5 but is recorded.
   */
  public static void doubleaccumulator$accumulate(java.util.concurrent.atomic.DoubleAccumulator tthis, double value) {
    
    
    Runtime.recordVirtualWrite(tthis);
    tthis.accumulate(value);
  }

  /**
   * The byte, short, int, long, float and double conversions read the same state as get, so each
   * is recorded as a read. Any narrowing is the library's own.
   */
  public static byte doubleaccumulator$byteValue(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    Runtime.recordVirtualRead(tthis);
    return (byte)tthis.byteValue();
  }

  public static double doubleaccumulator$doubleValue(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    Runtime.recordVirtualRead(tthis);
    return (double)tthis.doubleValue();
  }

  public static float doubleaccumulator$floatValue(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    Runtime.recordVirtualRead(tthis);
    return (float)tthis.floatValue();
  }

  public static double doubleaccumulator$get(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    Runtime.recordVirtualRead(tthis);
    return (double)tthis.get();
  }

  public static double doubleaccumulator$getThenReset(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    // getThenReset returns the value and also resets the accumulator to its identity, so it is
    // recorded as a write, not a read.
    Runtime.recordVirtualWrite(tthis);
    return (double)tthis.getThenReset();
  }

  public static int doubleaccumulator$intValue(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    Runtime.recordVirtualRead(tthis);
    return (int)tthis.intValue();
  }

  public static long doubleaccumulator$longValue(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    Runtime.recordVirtualRead(tthis);
    return (long)tthis.longValue();
  }

  public static void doubleaccumulator$reset(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    Runtime.recordVirtualWrite(tthis);
    tthis.reset();
  }

  public static short doubleaccumulator$shortValue(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    Runtime.recordVirtualRead(tthis);
    return (short)tthis.shortValue();
  }

  public static String doubleaccumulator$toString(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    Runtime.recordVirtualRead(tthis);
    return (java.lang.String)tthis.toString();
  }

  public static void longaccumulator$accumulate(java.util.concurrent.atomic.LongAccumulator tthis, long value) {
    
    
    Runtime.recordVirtualWrite(tthis);
    tthis.accumulate(value);
  }

  public static byte longaccumulator$byteValue(java.util.concurrent.atomic.LongAccumulator tthis) {
    Runtime.recordVirtualRead(tthis);
    return (byte)tthis.byteValue();
  }

  public static double longaccumulator$doubleValue(java.util.concurrent.atomic.LongAccumulator tthis) {
    Runtime.recordVirtualRead(tthis);
    return (double)tthis.doubleValue();
  }

  public static float longaccumulator$floatValue(java.util.concurrent.atomic.LongAccumulator tthis) {
    Runtime.recordVirtualRead(tthis);
    return (float)tthis.floatValue();
  }

  public static long longaccumulator$get(java.util.concurrent.atomic.LongAccumulator tthis) {
    Runtime.recordVirtualRead(tthis);
    return (long)tthis.get();
  }

  public static long longaccumulator$getThenReset(java.util.concurrent.atomic.LongAccumulator tthis) {
    Runtime.recordVirtualWrite(tthis);
    return (long)tthis.getThenReset();
  }

  public static int longaccumulator$intValue(java.util.concurrent.atomic.LongAccumulator tthis) {
    Runtime.recordVirtualRead(tthis);
    return (int)tthis.intValue();
  }

  public static long longaccumulator$longValue(java.util.concurrent.atomic.LongAccumulator tthis) {
    Runtime.recordVirtualRead(tthis);
    return (long)tthis.longValue();
  }

  public static void longaccumulator$reset(java.util.concurrent.atomic.LongAccumulator tthis) {
    Runtime.recordVirtualWrite(tthis);
    tthis.reset();
  }

  public static short longaccumulator$shortValue(java.util.concurrent.atomic.LongAccumulator tthis) {
    Runtime.recordVirtualRead(tthis);
    return (short)tthis.shortValue();
  }

  public static String longaccumulator$toString(java.util.concurrent.atomic.LongAccumulator tthis) {
    Runtime.recordVirtualRead(tthis);
    return (java.lang.String)tthis.toString();
  }

  public static void doubleadder$add(java.util.concurrent.atomic.DoubleAdder tthis, double value) {
    
    
    Runtime.recordVirtualWrite(tthis);
    tthis.add(value);
  }

  public static byte doubleadder$byteValue(java.util.concurrent.atomic.DoubleAdder tthis) {
    Runtime.recordVirtualRead(tthis);
    return (byte)tthis.byteValue();
  }

  public static double doubleadder$doubleValue(java.util.concurrent.atomic.DoubleAdder tthis) {
    Runtime.recordVirtualRead(tthis);
    return (double)tthis.doubleValue();
  }

  public static float doubleadder$floatValue(java.util.concurrent.atomic.DoubleAdder tthis) {
    Runtime.recordVirtualRead(tthis);
    return (float)tthis.floatValue();
  }

  public static double doubleadder$sum(java.util.concurrent.atomic.DoubleAdder tthis) {
    Runtime.recordVirtualRead(tthis);
    return (double)tthis.sum();
  }

  public static double doubleadder$sumThenReset(java.util.concurrent.atomic.DoubleAdder tthis) {
    // sumThenReset clears the adder as well as returning the sum, hence a write.
    Runtime.recordVirtualWrite(tthis);
    return (double)tthis.sumThenReset();
  }

  public static int doubleadder$intValue(java.util.concurrent.atomic.DoubleAdder tthis) {
    Runtime.recordVirtualRead(tthis);
    return (int)tthis.intValue();
  }

  public static long doubleadder$longValue(java.util.concurrent.atomic.DoubleAdder tthis) {
    Runtime.recordVirtualRead(tthis);
    return (long)tthis.longValue();
  }

  public static void doubleadder$reset(java.util.concurrent.atomic.DoubleAdder tthis) {
    Runtime.recordVirtualWrite(tthis);
    tthis.reset();
  }

  public static short doubleadder$shortValue(java.util.concurrent.atomic.DoubleAdder tthis) {
    Runtime.recordVirtualRead(tthis);
    return (short)tthis.shortValue();
  }

  public static String doubleadder$toString(java.util.concurrent.atomic.DoubleAdder tthis) {
    Runtime.recordVirtualRead(tthis);
    return (java.lang.String)tthis.toString();
  }

  /**
   * add(0) leaves the sum unchanged but is still recorded as a write.
   */
  public static void longadder$add(java.util.concurrent.atomic.LongAdder tthis, long value) {
    
    
    Runtime.recordVirtualWrite(tthis);
    tthis.add(value);
  }

  public static byte longadder$byteValue(java.util.concurrent.atomic.LongAdder tthis) {
    Runtime.recordVirtualRead(tthis);
    return (byte)tthis.byteValue();
  }

  public static double longadder$doubleValue(java.util.concurrent.atomic.LongAdder tthis) {
    Runtime.recordVirtualRead(tthis);
    return (double)tthis.doubleValue();
  }

  public static float longadder$floatValue(java.util.concurrent.atomic.LongAdder tthis) {
    Runtime.recordVirtualRead(tthis);
    return (float)tthis.floatValue();
  }

  public static long longadder$sum(java.util.concurrent.atomic.LongAdder tthis) {
    Runtime.recordVirtualRead(tthis);
    return (long)tthis.sum();
  }

  public static long longadder$sumThenReset(java.util.concurrent.atomic.LongAdder tthis) {
    Runtime.recordVirtualWrite(tthis);
    return (long)tthis.sumThenReset();
  }

  public static int longadder$intValue(java.util.concurrent.atomic.LongAdder tthis) {
    Runtime.recordVirtualRead(tthis);
    return (int)tthis.intValue();
  }

  public static long longadder$longValue(java.util.concurrent.atomic.LongAdder tthis) {
    Runtime.recordVirtualRead(tthis);
    return (long)tthis.longValue();
  }

  public static void longadder$reset(java.util.concurrent.atomic.LongAdder tthis) {
    Runtime.recordVirtualWrite(tthis);
    tthis.reset();
  }

  public static short longadder$shortValue(java.util.concurrent.atomic.LongAdder tthis) {
    Runtime.recordVirtualRead(tthis);
    return (short)tthis.shortValue();
  }

  public static String longadder$toString(java.util.concurrent.atomic.LongAdder tthis) {
    Runtime.recordVirtualRead(tthis);
    return (java.lang.String)tthis.toString();
  }

  /**
   * increment and decrement each count as one write, just as add(1) and add(-1) would.
   */
  public static void longadder$increment(java.util.concurrent.atomic.LongAdder tthis) {
    Runtime.recordVirtualWrite(tthis);
    tthis.increment();
  }

  public static void longadder$decrement(java.util.concurrent.atomic.LongAdder tthis) {
    Runtime.recordVirtualWrite(tthis);
    tthis.decrement();
  }

  /**
   * StringWriter.append returns the writer itself, so the cast holds and the caller gets tthis
   * back.
   */
  public static StringWriter stringwriter$append(java.io.StringWriter tthis, char c) {
    Runtime.recordVirtualWrite(tthis);
    return (StringWriter)tthis.append(c);
  }

  public static StringWriter stringwriter$append(java.io.StringWriter tthis, CharSequence csq) {
    // The CharSequence may be mutable, such as a StringBuilder, so its contents count as a read.
    // That read is recorded before the write to the writer.
    Runtime.recordVirtualRead(csq);
    Runtime.recordVirtualWrite(tthis);
    return (StringWriter)tthis.append(csq);
  }

  public static StringWriter stringwriter$append(java.io.StringWriter tthis, CharSequence csq, int start, int end) {
    Runtime.recordVirtualRead(csq);
    Runtime.recordVirtualWrite(tthis);
    return (StringWriter)tthis.append(csq, start, end);
  }

  public static void stringwriter$close(java.io.StringWriter tthis) throws java.io.IOException {
    // No read or write is recorded because closing a StringWriter leaves its contents untouched
    // and the writer still usable.
    tthis.close();
  }

  public static void stringwriter$flush(java.io.StringWriter tthis) {
    // Flushing a StringWriter does nothing, so there is nothing to record.
    tthis.flush();
  }

  public static StringBuffer stringwriter$getBuffer(java.io.StringWriter tthis) {
    Runtime.recordVirtualRead(tthis);
    // The returned StringBuffer is the writer's own backing buffer, so it is aliased to tthis.
    // Later changes made through the buffer then belong to the writer. The caller receives
    // whatever the alias call returns, so it must hand back the buffer it was given.
    return Runtime.recordVirtualAlias((StringBuffer)tthis.getBuffer(),tthis);
  }

  public static String stringwriter$toString(java.io.StringWriter tthis) {
    Runtime.recordVirtualRead(tthis);
    return (java.lang.String)tthis.toString();
  }

  public static void stringwriter$write(java.io.StringWriter tthis, char[] chars) throws java.io.IOException {
    // The char array belongs to the caller and can change, so it is recorded as read. The String
    // overloads record no read because String contents cannot change.
    Runtime.recordVirtualRead(chars);
    Runtime.recordVirtualWrite(tthis);
    tthis.write(chars);
  }

  public static void stringwriter$write(java.io.StringWriter tthis, char[] chars, int off, int len) {
    Runtime.recordVirtualRead(chars);
    Runtime.recordVirtualWrite(tthis);
    tthis.write(chars, off, len);
  }

  public static void stringwriter$write(java.io.StringWriter tthis, int c) {
    Runtime.recordVirtualWrite(tthis);
    tthis.write(c);
  }

  /**
   * str is not recorded as read because its contents cannot change.
   */
  public static void stringwriter$write(java.io.StringWriter tthis, String str) {
    Runtime.recordVirtualWrite(tthis);
    tthis.write(str);
  }

  public static void stringwriter$write(java.io.StringWriter tthis, String str, int off, int len) {
    Runtime.recordVirtualWrite(tthis);
    tthis.write(str, off, len);
  }

  public static Writer writer$append(java.io.Writer tthis, char c) throws java.io.IOException{
    Runtime.recordVirtualWrite(tthis);
    return (java.io.Writer)tthis.append(c);
  }

  public static Writer writer$append(java.io.Writer tthis, CharSequence csq) throws java.io.IOException{
    // The Writer forms record only the write to tthis. The CharSequence or array argument is
    // passed through without a read being recorded.
    Runtime.recordVirtualWrite(tthis);
    return (java.io.Writer)tthis.append(csq);
  }

  public static Writer writer$append(java.io.Writer tthis, CharSequence csq, int start, int end) throws java.io.IOException{
    Runtime.recordVirtualWrite(tthis);
    return (java.io.Writer)tthis.append(csq, start, end);
  }

  public static void writer$close(java.io.Writer tthis) throws java.io.IOException{
    // Close and flush are not treated as reads or writes of the writer.
    tthis.close();
  }

  public static void writer$flush(java.io.Writer tthis) throws java.io.IOException{
    tthis.flush();
  }

  public static void writer$write(java.io.Writer tthis, char[] chars) throws java.io.IOException{
    Runtime.recordVirtualWrite(tthis);
    tthis.write(chars);
  }

  public static void writer$write(java.io.Writer tthis, char[] chars, int off, int len) throws java.io.IOException{
    Runtime.recordVirtualWrite(tthis);
    tthis.write(chars, off, len);
  }

  public static void writer$write(java.io.Writer tthis, int c) throws java.io.IOException{
    Runtime.recordVirtualWrite(tthis);
    tthis.write(c);
  }

  public static void writer$write(java.io.Writer tthis, String str) throws java.io.IOException{
    Runtime.recordVirtualWrite(tthis);
    tthis.write(str);
  }

  public static void writer$write(java.io.Writer tthis, String str, int off, int len) throws java.io.IOException{
    Runtime.recordVirtualWrite(tthis);
    tthis.write(str, off, len);
  }

  // The calling class is passed as the last argument and forwarded
  // along with both strings when two strings are compared
  @TakesCallingClass
  public static boolean object$equals(Object tthis, Object other, Class<?> callingclass)  {
    // A null tthis fails the instanceof test, so onStringEquals is skipped and the
    // NullPointerException comes from equals below, as in an unwrapped call. Only string-to-string
    // comparisons are reported, and they are reported before the result is known, whether equal or
    // not.
    if (tthis instanceof String && other instanceof String) {
      Runtime.onStringEquals((String) tthis, (String) other, callingclass);
    }
    return (boolean)tthis.equals(other);
  }

  public static Matcher pattern$matcher(Pattern pattern, CharSequence input) {
    // Only the pattern is recorded, before the Matcher is created. The input sequence is passed
    // through unrecorded.
    Runtime.recordPatternValue(pattern);
    return (java.util.regex.Matcher)pattern.matcher(input);
  }

  public static void ensureLoaded() {
    // no-op; calling it forces this class to be loaded
  }
}
