/*
 * Routes JDK library calls made by instrumented code through static methods that report an access
 * to Runtime and then make the original call with the same arguments, returning its result
 * unchanged. Calls that only inspect an object are reported with recordVirtualRead, calls that
 * change it with recordVirtualWrite, and a few calls, such as capacity queries, report nothing.
 * Calls that hand out a view, iterator or entry backed by another object pass the new object and
 * its source to recordVirtualAlias and return what that call gives back. String equality goes to
 * onStringEquals with the calling class. Regex calls report the pattern first and the subject
 * input afterwards, except pattern$matcher, which reports both before creating the Matcher. The
 * class holds no state, so wrappers can be called in any order and from any thread.
 */
package com.zalviren.cover.agent.readwrite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractQueue;
import java.util.AbstractSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Dictionary;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.Spliterator;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TransferQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.DoubleBinaryOperator;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;
import java.util.function.IntToLongFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.LongBinaryOperator;
import java.util.function.LongUnaryOperator;
import java.util.function.Predicate;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntBiFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongBiFunction;
import java.util.function.ToLongFunction;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/**
 * Static wrappers for JDK library calls made by instrumented code: Appendable, Iterable, Readable,
 * String, StringBuffer, StringBuilder, ThreadLocal, the collections and their iterators, maps,
 * java.util.Arrays, the concurrent collections, the atomics, writers and regular expressions.
 * The read/write instrumentation replaces each such call with a call to the wrapper named after
 * the lowercased owner type, a dollar sign and the method name, which takes the receiver first
 * (a static method's wrapper is named static$$owner$$method, with "__" for the dots of the
 * owner's name). Each wrapper reports the virtual
 * read, write or alias to {@link Runtime} before delegating, so an access is recorded even when
 * the delegated call then throws. Wrappers annotated {@link TakesCallingClass} take the calling
 * class as their last parameter.
 */
@SuppressWarnings("unused") // called from instrumented code
public final class RuntimeWrappers {
  // no instances
  private RuntimeWrappers() {}

  /**
   * Only the appendable is reported; a char is a plain value with no identity for Runtime to
   * track, so it has nothing to record as read.
   */
  public static java.lang.Appendable appendable$append(java.lang.Appendable wrapped, char c)
      throws IOException {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(c);
  }

  /**
   * The appendable is reported as written and csq goes on untouched; by the Appendable contract a
   * null csq appends the four characters null rather than failing.
   */
  public static java.lang.Appendable appendable$append(
      java.lang.Appendable wrapped, CharSequence csq) throws IOException {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(csq);
  }

  /**
   * start and end index into csq, not into the appendable; for example csq "abcdef" with start 1
   * and end 3 appends "bc". Bounds outside csq make the delegate throw IndexOutOfBoundsException,
   * and a null csq is treated as the text null.
   */
  public static java.lang.Appendable appendable$append(
      java.lang.Appendable wrapped, CharSequence csq, int start, int end) throws IOException {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(csq, start, end);
  }

  /**
   * The read covers the act of asking for an iterator; the iterator and its source go to
   * recordVirtualAlias, and the value that call returns is what the caller gets, so later
   * iterator$next and iterator$remove calls, which record on the iterator object, have a known
   * source.
   */
  public static <T> java.util.Iterator<T> iterable$iterator(java.lang.Iterable<T> wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return Runtime.recordVirtualAlias(wrapped.iterator(), wrapped);
  }

  /**
   * One read stands for the whole traversal and is made before the first element is visited; an
   * empty iterable is still reported as read, and the elements handed to action are not reported
   * one by one.
   */
  public static <T> void iterable$forEach(
      java.lang.Iterable<T> wrapped, java.util.function.Consumer<? super T> action) {
    Runtime.recordVirtualRead(wrapped);
    wrapped.forEach(action);
  }

  /**
   * The read is made when the spliterator is created, not as it is consumed; unlike
   * iterable$iterator, the spliterator is returned directly without an alias record.
   */
  public static <T> java.util.Spliterator<T> iterable$spliterator(java.lang.Iterable<T> wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.spliterator();
  }

  /**
   * Both objects count as written: read fills cb with characters and also consumes them from the
   * Readable, so a second call sees later input. cb is reported first, then the source.
   */
  public static int readable$read(java.lang.Readable wrapped, java.nio.CharBuffer cb)
      throws IOException {
    Runtime.recordVirtualWrite(cb);
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.read(cb);
  }

  /**
   * The buffer is written and s is read; a null s appends the four characters null, and
   * recordVirtualRead receives that null as it is.
   */
  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, CharSequence s) {
    Runtime.recordVirtualWrite(wrapped);
    Runtime.recordVirtualRead(s);
    return wrapped.append(s);
  }

  /**
   * start and end select from s, not from the buffer; for example s "abcdef" with start 1 and end
   * 3 appends "bc". Bounds outside s throw IndexOutOfBoundsException from the delegate.
   */
  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, CharSequence s, int start, int end) {
    Runtime.recordVirtualWrite(wrapped);
    Runtime.recordVirtualRead(s);
    return wrapped.append(s, start, end);
  }

  /**
   * A char argument carries no object, so only the buffer's write is reported.
   */
  public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer wrapped, char c) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(c);
  }

  /**
   * Appends the text "true" or "false"; nothing is read from any object.
   */
  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, boolean b) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(b);
  }

  /**
   * Appends the decimal text of i, for example -42 appends the three characters "-42".
   */
  public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer wrapped, int i) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(i);
  }

  /**
   * The array's characters are copied into the buffer, but only the buffer is reported; a null
   * array throws NullPointerException from the delegate.
   */
  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, char[] str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(str);
  }

  /**
   * Copies len characters from str starting at offset; for example offset 2 and len 3 over
   * {a,b,c,d,e} appends "cde". A negative offset or len, or offset plus len past the array end,
   * throws IndexOutOfBoundsException.
   */
  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, char[] str, int offset, int len) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(str, offset, len);
  }

  /**
   * Appends Float.toString(f), for example 1.5f appends "1.5".
   */
  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, float f) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(f);
  }

  /**
   * Appends the decimal text of l, including a leading minus sign when negative.
   */
  public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer wrapped, long l) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(l);
  }

  /**
   * Appends Double.toString(d); large values switch to exponent form, for example 1e10 appends
   * "1.0E10".
   */
  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, double d) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(d);
  }

  /**
   * String.valueOf(obj) is appended, so obj.toString() runs inside the delegated call; a null obj
   * appends "null".
   */
  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, Object obj) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(obj);
  }

  /**
   * A null str appends the four characters null instead of throwing.
   */
  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, String str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(str);
  }

  /**
   * The source buffer is reported as read before the target is reported as written, the reverse of
   * the order used by the CharSequence overload; when sb is the receiver itself, the buffer is
   * reported once each way.
   */
  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, java.lang.StringBuffer sb) {
    Runtime.recordVirtualRead(sb);
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(sb);
  }

  /**
   * A supplementary code point such as 0x10000 appends a surrogate pair, so length grows by 2; an
   * invalid code point throws IllegalArgumentException.
   */
  public static java.lang.StringBuffer stringbuffer$appendCodePoint(
      java.lang.StringBuffer wrapped, int codePoint) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.appendCodePoint(codePoint);
  }

  /**
   * Nothing is reported; capacity describes the buffer's storage, not its characters.
   */
  public static int stringbuffer$capacity(java.lang.StringBuffer wrapped) {
    return wrapped.capacity();
  }

  /**
   * Index i must lie in [0, length), otherwise IndexOutOfBoundsException is thrown by the
   * delegate.
   */
  public static char stringbuffer$charAt(java.lang.StringBuffer wrapped, int i) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.charAt(i);
  }

  /**
   * Returns the code point ending just before index; index must lie in [1, length], and a low
   * surrogate preceded by a high surrogate yields the combined code point.
   */
  public static int stringbuffer$codePointBefore(java.lang.StringBuffer wrapped, int index) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.codePointBefore(index);
  }

  /**
   * index must lie in [0, length); a high surrogate followed by a low surrogate returns the
   * combined supplementary code point, otherwise the single char value.
   */
  public static int stringbuffer$codePointAt(java.lang.StringBuffer wrapped, int index) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.codePointAt(index);
  }

  /**
   * Counts code points in [beginIndex, endIndex); a range holding one surrogate pair and one plain
   * char gives 2, while its char count is 3.
   */
  public static int stringbuffer$codePointCount(
      java.lang.StringBuffer wrapped, int beginIndex, int endIndex) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.codePointCount(beginIndex, endIndex);
  }

  /**
   * Removes [start, end); an end past length is clamped, so delete(2, 99) on "abcdef" leaves "ab".
   * A negative start or start greater than end throws StringIndexOutOfBoundsException.
   */
  public static java.lang.StringBuffer stringbuffer$delete(
      java.lang.StringBuffer wrapped, int start, int end) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.delete(start, end);
  }

  /**
   * Removes one char and shifts the rest left by one; index outside [0, length) throws
   * StringIndexOutOfBoundsException.
   */
  public static java.lang.StringBuffer stringbuffer$deleteCharAt(
      java.lang.StringBuffer wrapped, int index) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.deleteCharAt(index);
  }

  /**
   * Nothing is reported; growing storage does not change the characters.
   */
  public static void stringbuffer$ensureCapacity(java.lang.StringBuffer wrapped, int minimumCapacity) {
    wrapped.ensureCapacity(minimumCapacity);
  }

  /**
   * Copies [srcBegin, srcEnd) of the buffer into dst starting at dstBegin; for example srcBegin 1,
   * srcEnd 4, dstBegin 0 fills dst[0] to dst[2]. The buffer is read, dst is written.
   */
  public static void stringbuffer$getChars(
      java.lang.StringBuffer wrapped, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
    Runtime.recordVirtualRead(wrapped);
    Runtime.recordVirtualWrite(dst);
    wrapped.getChars(srcBegin, srcEnd, dst, dstBegin);
  }

  /**
   * Returns the first index of str or -1 when absent; an empty str returns 0, and a null str
   * throws NullPointerException.
   */
  public static int stringbuffer$indexOf(java.lang.StringBuffer wrapped, String str) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.indexOf(str);
  }

  /**
   * Search starts at fromIndex; a negative fromIndex is treated as 0.
   */
  public static int stringbuffer$indexOf(java.lang.StringBuffer wrapped, String str, int fromIndex) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.indexOf(str, fromIndex);
  }

  /**
   * offset must lie in [0, length]; inserting at length behaves like append. Outside that range
   * StringIndexOutOfBoundsException is thrown.
   */
  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, boolean b) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, b);
  }

  /**
   * Shifts the chars from offset right by one and stores c there; for example insert(1, 'X') on
   * "ab" gives "aXb".
   */
  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, char c) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, c);
  }

  /**
   * All of str goes in at offset; str itself is not reported as read.
   */
  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, char[] str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, str);
  }

  /**
   * index is the insert position in the buffer, while offset and len select from str; for example
   * index 0, offset 1, len 2 with str {a,b,c} inserts "bc" at the front.
   */
  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int index, char[] str, int offset, int len) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(index, str, offset, len);
  }

  /**
   * A null s inserts the four characters null; only the buffer is reported.
   */
  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int dstOffset, CharSequence s) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(dstOffset, s);
  }

  /**
   * dstOffset locates the insert point in the buffer and [start, end) selects from s; s itself is
   * not reported as read.
   */
  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int dstOffset, CharSequence s, int start, int end) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(dstOffset, s, start, end);
  }

  /**
   * Inserts Double.toString(d) at offset.
   */
  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, double d) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, d);
  }

  /**
   * Inserts Float.toString(f) at offset.
   */
  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, float f) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, f);
  }

  /**
   * Inserts the decimal text of i at offset, for example insert(0, 7) on "x" gives "7x".
   */
  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, int i) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, i);
  }

  /**
   * Inserts the decimal text of l at offset.
   */
  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, long l) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, l);
  }

  /**
   * Inserts String.valueOf(obj), so obj.toString() runs inside the delegate.
   */
  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, Object obj) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, obj);
  }

  /**
   * A null str inserts the text null.
   */
  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, String str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, str);
  }

  /**
   * Returns the last index of str or -1; an empty str returns length.
   */
  public static int stringbuffer$lastIndexOf(java.lang.StringBuffer wrapped, String str) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.lastIndexOf(str);
  }

  /**
   * Searches backwards starting at fromIndex, so a match must begin at or before it.
   */
  public static int stringbuffer$lastIndexOf(
      java.lang.StringBuffer wrapped, String str, int fromIndex) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.lastIndexOf(str, fromIndex);
  }

  /**
   * Length counts chars, so a surrogate pair contributes 2.
   */
  public static int stringbuffer$length(java.lang.StringBuffer wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.length();
  }

  /**
   * Moves codePointOffset code points from index; over "a", a surrogate pair and "b", index 0 with
   * offset 2 gives 3, because the pair spans two chars.
   */
  public static int stringbuffer$offsetByCodePoints(
      java.lang.StringBuffer wrapped, int index, int codePointOffset) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.offsetByCodePoints(index, codePointOffset);
  }

  /**
   * Replaces [start, end) with str; an end past length is clamped, so replace(1, 99, "X") on "abc"
   * gives "aX".
   */
  public static java.lang.StringBuffer stringbuffer$replace(
      java.lang.StringBuffer wrapped, int start, int end, String str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.replace(start, end, str);
  }

  /**
   * Surrogate pairs are kept in their original order, so a supplementary character stays valid
   * after reversal.
   */
  public static java.lang.StringBuffer stringbuffer$reverse(java.lang.StringBuffer wrapped) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.reverse();
  }

  /**
   * index must lie in [0, length); only the buffer is reported.
   */
  public static void stringbuffer$setCharAt(java.lang.StringBuffer wrapped, int index, char ch) {
    Runtime.recordVirtualWrite(wrapped);
    wrapped.setCharAt(index, ch);
  }

  /**
   * Shrinking truncates; growing pads with chars whose value is 0; a negative newLength throws
   * IndexOutOfBoundsException.
   */
  public static void stringbuffer$setLength(java.lang.StringBuffer wrapped, int newLength) {
    Runtime.recordVirtualWrite(wrapped);
    wrapped.setLength(newLength);
  }

  /**
   * The returned sequence is a String holding a copy of the chars, and no alias to the buffer is
   * registered.
   */
  public static java.lang.CharSequence stringbuffer$subSequence(
      java.lang.StringBuffer wrapped, int start, int end) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.subSequence(start, end);
  }

  /**
   * Equivalent to substring(start, length); start past length throws
   * StringIndexOutOfBoundsException.
   */
  public static java.lang.String stringbuffer$substring(java.lang.StringBuffer wrapped, int start) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.substring(start);
  }

  /**
   * Returns the chars in [start, end) as a new String.
   */
  public static java.lang.String stringbuffer$substring(
      java.lang.StringBuffer wrapped, int start, int end) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.substring(start, end);
  }

  /**
   * The read is reported once for the whole snapshot of the contents.
   */
  public static java.lang.String stringbuffer$toString(java.lang.StringBuffer wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.toString();
  }

  /**
   * Nothing is reported; shrinking storage leaves the characters unchanged.
   */
  public static void stringbuffer$trimToSize(java.lang.StringBuffer wrapped) {
    wrapped.trimToSize();
  }

  /**
   * The read is reported when the stream is built; the stream's elements are only pulled when a
   * terminal operation runs later, which is not reported again.
   */
  public static java.util.stream.IntStream stringbuffer$chars(java.lang.StringBuffer wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.chars();
  }

  /**
   * As with chars, the read is reported at stream creation; each surrogate pair becomes one
   * element of the stream.
   */
  public static java.util.stream.IntStream stringbuffer$codePoints(java.lang.StringBuffer wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.codePoints();
  }

  /**
   * This overload takes a StringBuilder receiver and reports the same write of the builder and
   * read of s as the StringBuffer form.
   */
  public static java.lang.StringBuilder stringbuffer$append(
      java.lang.StringBuilder wrapped, CharSequence s) {
    Runtime.recordVirtualWrite(wrapped);
    Runtime.recordVirtualRead(s);
    return wrapped.append(s);
  }

  /**
   * Range form for a StringBuilder receiver; [start, end) indexes into s, and bounds outside s
   * throw IndexOutOfBoundsException.
   */
  public static java.lang.StringBuilder stringbuffer$append(
      java.lang.StringBuilder wrapped, CharSequence s, int start, int end) {
    Runtime.recordVirtualWrite(wrapped);
    Runtime.recordVirtualRead(s);
    return wrapped.append(s, start, end);
  }

  /**
   * char form for a StringBuilder receiver; only the builder's write is reported.
   */
  public static java.lang.StringBuilder stringbuffer$append(java.lang.StringBuilder wrapped, char c) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(c);
  }

  /**
   * Copies [srcBegin, srcEnd) of the builder into dst at dstBegin; the builder is read and dst is
   * written.
   */
  public static void stringbuffer$getChars(
      java.lang.StringBuilder wrapped, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
    Runtime.recordVirtualRead(wrapped);
    Runtime.recordVirtualWrite(dst);
    wrapped.getChars(srcBegin, srcEnd, dst, dstBegin);
  }

  /**
   * Appends "true" or "false" to the builder.
   */
  public static java.lang.StringBuilder stringbuilder$append(
      java.lang.StringBuilder wrapped, boolean b) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(b);
  }

  /**
   * Appends the decimal text of i, for example 0 appends "0".
   */
  public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder wrapped, int i) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(i);
  }

  /**
   * Copies every char of str into the builder; only the builder is reported.
   */
  public static java.lang.StringBuilder stringbuilder$append(
      java.lang.StringBuilder wrapped, char[] str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(str);
  }

  /**
   * Copies len chars of str from offset; offset plus len past the array end throws
   * IndexOutOfBoundsException.
   */
  public static java.lang.StringBuilder stringbuilder$append(
      java.lang.StringBuilder wrapped, char[] str, int offset, int len) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(str, offset, len);
  }

  /**
   * Appends Float.toString(f).
   */
  public static java.lang.StringBuilder stringbuilder$append(
      java.lang.StringBuilder wrapped, float f) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(f);
  }

  /**
   * Appends the decimal text of l.
   */
  public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder wrapped, long l) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(l);
  }

  /**
   * Appends Double.toString(d), for example 0.1 appends "0.1".
   */
  public static java.lang.StringBuilder stringbuilder$append(
      java.lang.StringBuilder wrapped, double d) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(d);
  }

  /**
   * String.valueOf(obj) is appended, so obj.toString() runs inside the delegate and a null obj
   * appends "null".
   */
  public static java.lang.StringBuilder stringbuilder$append(
      java.lang.StringBuilder wrapped, Object obj) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(obj);
  }

  /**
   * A null str appends the text null.
   */
  public static java.lang.StringBuilder stringbuilder$append(
      java.lang.StringBuilder wrapped, String str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(str);
  }

  /**
   * The source StringBuffer is reported as read before the builder is reported as written.
   */
  public static java.lang.StringBuilder stringbuilder$append(
      java.lang.StringBuilder wrapped, java.lang.StringBuffer sb) {
    Runtime.recordVirtualRead(sb);
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(sb);
  }

  /**
   * A supplementary code point adds two chars; an invalid code point throws
   * IllegalArgumentException.
   */
  public static java.lang.StringBuilder stringbuilder$appendCodePoint(
      java.lang.StringBuilder wrapped, int codePoint) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.appendCodePoint(codePoint);
  }

  /**
   * Nothing is reported; capacity is storage size, not content.
   */
  public static int stringbuilder$capacity(java.lang.StringBuilder wrapped) {
    return wrapped.capacity();
  }

  /**
   * i outside [0, length) throws IndexOutOfBoundsException.
   */
  public static char stringbuilder$charAt(java.lang.StringBuilder wrapped, int i) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.charAt(i);
  }

  /**
   * index must lie in [1, length]; a preceding surrogate pair yields one combined code point.
   */
  public static int stringbuilder$codePointBefore(java.lang.StringBuilder wrapped, int index) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.codePointBefore(index);
  }

  /**
   * index must lie in [0, length).
   */
  public static int stringbuilder$codePointAt(java.lang.StringBuilder wrapped, int index) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.codePointAt(index);
  }

  /**
   * Counts code points in [beginIndex, endIndex); a surrogate pair counts once.
   */
  public static int stringbuilder$codePointCount(
      java.lang.StringBuilder wrapped, int beginIndex, int endIndex) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.codePointCount(beginIndex, endIndex);
  }

  /**
   * Removes [start, end) with end clamped to length, so delete(0, 99) empties the builder.
   */
  public static java.lang.StringBuilder stringbuilder$delete(
      java.lang.StringBuilder wrapped, int start, int end) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.delete(start, end);
  }

  /**
   * Removes one char and shifts later chars left by one.
   */
  public static java.lang.StringBuilder stringbuilder$deleteCharAt(
      java.lang.StringBuilder wrapped, int index) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.deleteCharAt(index);
  }

  /**
   * Nothing is reported; only storage grows.
   */
  public static void stringbuilder$ensureCapacity(java.lang.StringBuilder wrapped, int minimumCapacity) {
    wrapped.ensureCapacity(minimumCapacity);
  }

  /**
   * Returns -1 when str is absent and 0 for an empty str.
   */
  public static int stringbuilder$indexOf(java.lang.StringBuilder wrapped, String str) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.indexOf(str);
  }

  /**
   * A negative fromIndex is treated as 0.
   */
  public static int stringbuilder$indexOf(java.lang.StringBuilder wrapped, String str, int fromIndex) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.indexOf(str, fromIndex);
  }

  /**
   * offset must lie in [0, length]; inserting at length acts like append.
   */
  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, boolean b) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, b);
  }

  /**
   * Stores c at offset after shifting later chars right by one.
   */
  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, char c) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, c);
  }

  /**
   * All chars of str go in at offset; str is not reported.
   */
  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, char[] str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, str);
  }

  /**
   * index is the insert position in the builder; offset and len select from str.
   */
  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int index, char[] str, int offset, int len) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(index, str, offset, len);
  }

  /**
   * A null s inserts the text null.
   */
  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int dstOffset, CharSequence s) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(dstOffset, s);
  }

  /**
   * dstOffset is the position in the builder; [start, end) selects from s.
   */
  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int dstOffset, CharSequence s, int start, int end) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(dstOffset, s, start, end);
  }

  /**
   * Inserts Double.toString(d) at offset.
   */
  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, double d) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, d);
  }

  /**
   * Inserts Float.toString(f) at offset.
   */
  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, float f) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, f);
  }

  /**
   * Inserts the decimal text of i at offset.
   */
  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, int i) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, i);
  }

  /**
   * Inserts the decimal text of l at offset.
   */
  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, long l) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, l);
  }

  /**
   * Inserts String.valueOf(obj), running obj.toString() inside the delegate.
   */
  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, Object obj) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, obj);
  }

  /**
   * A null str inserts the text null.
   */
  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, String str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, str);
  }

  /**
   * Returns the last index of str or -1; an empty str returns length.
   */
  public static int stringbuilder$lastIndexOf(java.lang.StringBuilder wrapped, String str) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.lastIndexOf(str);
  }

  /**
   * Searches backwards from fromIndex.
   */
  public static int stringbuilder$lastIndexOf(
      java.lang.StringBuilder wrapped, String str, int fromIndex) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.lastIndexOf(str, fromIndex);
  }

  /**
   * Counts chars, so a surrogate pair adds 2.
   */
  public static int stringbuilder$length(java.lang.StringBuilder wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.length();
  }

  /**
   * Steps codePointOffset code points from index, counting a surrogate pair as one step but two
   * chars.
   */
  public static int stringbuilder$offsetByCodePoints(
      java.lang.StringBuilder wrapped, int index, int codePointOffset) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.offsetByCodePoints(index, codePointOffset);
  }

  /**
   * Replaces [start, end) with str; end is clamped, so replace(0, 99, "") empties the builder.
   */
  public static java.lang.StringBuilder stringbuilder$replace(
      java.lang.StringBuilder wrapped, int start, int end, String str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.replace(start, end, str);
  }

  /**
   * Surrogate pairs stay in order after reversal.
   */
  public static java.lang.StringBuilder stringbuilder$reverse(java.lang.StringBuilder wrapped) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.reverse();
  }

  /**
   * index must lie in [0, length).
   */
  public static void stringbuilder$setCharAt(java.lang.StringBuilder wrapped, int index, char ch) {
    Runtime.recordVirtualWrite(wrapped);
    wrapped.setCharAt(index, ch);
  }

  /**
   * Growing pads with chars of value 0; shrinking truncates; negative newLength throws.
   */
  public static void stringbuilder$setLength(java.lang.StringBuilder wrapped, int newLength) {
    Runtime.recordVirtualWrite(wrapped);
    wrapped.setLength(newLength);
  }

  /**
   * Returns a String copy of the range; no alias to the builder is registered.
   */
  public static java.lang.CharSequence stringbuilder$subSequence(
      java.lang.StringBuilder wrapped, int start, int end) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.subSequence(start, end);
  }

  /**
   * start past length throws StringIndexOutOfBoundsException.
   */
  public static java.lang.String stringbuilder$substring(java.lang.StringBuilder wrapped, int start) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.substring(start);
  }

  /**
   * Returns the chars in [start, end) as a new String.
   */
  public static java.lang.String stringbuilder$substring(
      java.lang.StringBuilder wrapped, int start, int end) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.substring(start, end);
  }

  /**
   * One read is reported for the whole snapshot.
   */
  public static java.lang.String stringbuilder$toString(java.lang.StringBuilder wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.toString();
  }

  /**
   * Nothing is reported; only storage shrinks.
   */
  public static void stringbuilder$trimToSize(java.lang.StringBuilder wrapped) {
    wrapped.trimToSize();
  }

  /**
   * The read is reported when the stream is built, not when a terminal operation consumes it.
   */
  public static java.util.stream.IntStream stringbuilder$chars(java.lang.StringBuilder wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.chars();
  }

  /**
   * Each surrogate pair becomes one element; the read is reported at stream creation.
   */
  public static java.util.stream.IntStream stringbuilder$codePoints(java.lang.StringBuilder wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.codePoints();
  }

  /**
   * Only a String obj is reported, together with the calling class, before equals runs. A
   * non-String obj, including null, skips the report and equals returns false; a null wrapped with
   * a String obj is still reported and then throws NullPointerException in equals.
   */
  @TakesCallingClass
  public static boolean string$equals(String wrapped, Object obj, Class<?> caller) {
    if (obj instanceof String) {
      Runtime.onStringEquals(wrapped, (String) obj, caller);
    }
    return wrapped.equals(obj);
  }

  /**
   * The whole string must match, as Pattern.matches requires; "abc".matches("a.c") is true but
   * "abcd".matches("a.c") is false because a partial match does not count.
   */
  public static boolean string$matches(String wrapped, String regex) {
    // The regex is recorded before it is compiled, so a pattern that makes matches throw
    // PatternSyntaxException is still recorded. The subject string is recorded as a regex input
    // once the match is done.
    Runtime.recordPatternValue(regex);
    // A PatternSyntaxException thrown here leaves the method before the subject is reported, so
    // only the pattern reaches Runtime.
    boolean result = wrapped.matches(regex);
    Runtime.recordRegexInputForMatches(wrapped, result);
    return result;
  }

  /**
   * Only the leftmost match is replaced; for example "a1b2" with regex "\\d" and replacement "X"
   * gives "aXb2".
   */
  public static String string$replaceFirst(String wrapped, String regex, String replacement) {
    // The regex is recorded, and the subject with the outcome of the replacement as a regex input.
    // The replacement string is passed through unrecorded, even though it can hold group
    // references.
    Runtime.recordPatternValue(regex);
    String result = wrapped.replaceFirst(regex, replacement);
    // Runtime receives the regex a second time alongside subject and result, so it can relate the
    // two strings to the pattern that transformed them.
    Runtime.recordRegexInputForReplace(wrapped, regex, result);
    return result;
  }

  /**
   * Every non-overlapping match is replaced, so "a1b2" with "\\d" and "X" gives "aXbX". A
   * replacement naming a group the regex lacks, such as "$9", throws after the pattern is reported
   * but before the subject is.
   */
  public static String string$replaceAll(String wrapped, String regex, String replacement) {
    Runtime.recordPatternValue(regex);
    String result = wrapped.replaceAll(regex, replacement);
    Runtime.recordRegexInputForReplace(wrapped, regex, result);
    return result;
  }

  /**
   * A get with no value set for the current thread runs initialValue and stores its result, yet
   * the call is reported only as a read.
   */
  public static <T> T threadlocal$get(java.lang.ThreadLocal<T> wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.get();
  }

  /**
   * set stores the value for the current thread only; other threads' values are untouched.
   */
  public static <T> void threadlocal$set(java.lang.ThreadLocal<T> wrapped, T value) {
    Runtime.recordVirtualWrite(wrapped);
    wrapped.set(value);
  }

  /**
   * Removal counts as a write; a later get on the same thread runs initialValue again.
   */
  public static <T> void threadlocal$remove(java.lang.ThreadLocal<T> wrapped) {
    Runtime.recordVirtualWrite(wrapped);
    wrapped.remove();
  }

  /**
   * One read is reported on the iterator, not its source; an exhausted iterator still gets the
   * record and action is never called.
   */
  public static <T> void iterator$forEachRemaining(
      java.util.Iterator<T> wrapped, java.util.function.Consumer<? super T> action) {
    Runtime.recordVirtualRead(wrapped);
    wrapped.forEachRemaining(action);
  }

  /**
   * Nothing is reported: checking for another element does not move the iterator.
   */
  public static <T> boolean iterator$hasNext(java.util.Iterator<T> wrapped) {
    return wrapped.hasNext();
  }

  /**
   * The read is recorded on the iterator object; iterators made through the alias-recording
   * wrappers here are linked to their source. When no element remains, next throws
   * NoSuchElementException after the read.
   */
  public static <T> T iterator$next(java.util.Iterator<T> wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.next();
  }

  // -----------------------------
  // Wrapper functions for Iterator
  // -----------------------------
  
  public static <T> void iterator$remove(final Iterator<T> iterator) {
    // Removal through the iterator changes the underlying collection, so it is a write; calling
    // remove before the first next, or twice without next between, throws IllegalStateException.
    Runtime.recordVirtualWrite(iterator);
    iterator.remove();
  }

  // -------------------------------
  // Wrapper functions for ListIterator
  // -------------------------------

  public static <T> void listiterator$add(final ListIterator<T> listIterator,
                                          final T t) {
    // The element goes in just before the cursor, so a following next is unaffected and previous
    // would return it.
    Runtime.recordVirtualWrite(listIterator);
    listIterator.add(t);
  }

  /**
   * Nothing is reported; only the cursor position is consulted.
   */
  public static <T> boolean listiterator$hasPrevious(final ListIterator<T> iterator) {
    return iterator.hasPrevious();
  }

  /**
   * Returns the index next would return, or the list size at the end; nothing is reported.
   */
  public static <T> int listiterator$nextIndex(final ListIterator<T> listIterator) {
    return listIterator.nextIndex();
  }

  /**
   * Reads the element before the cursor and moves back; at the start it throws
   * NoSuchElementException.
   */
  public static <T> T listiterator$previous(final ListIterator<T> listIterator) {
    Runtime.recordVirtualRead(listIterator);
    return listIterator.previous();
  }

  /**
   * Returns nextIndex minus one, or -1 at the start; nothing is reported.
   */
  public static <T> int listiterator$previousIndex(final ListIterator<T> listIterator) {
    return listIterator.previousIndex();
  }

  public static <T> void listiterator$set(final ListIterator<T> listIterator,
                                          final T t) {
    // Replaces the element last returned by next or previous; after add or remove with no move
    // since, it throws IllegalStateException.
    Runtime.recordVirtualWrite(listIterator);
    listIterator.set(t);
  }

  // ---------------------------------
  // Wrapper functions for Collection
  // ---------------------------------
  public static <T> boolean collection$add(final Collection<T> collection,
                                        final T t) {
    // Counted as a write even when add returns false, for example adding a value a Set already
    // holds.
    Runtime.recordVirtualWrite(collection);
    return collection.add(t);
  }

  /**
   * The source is reported as read before the target as written. When both are the same ArrayList,
   * addAll appends a copy of its own contents, so [1, 2] becomes [1, 2, 1, 2].
   */
  public static <T> boolean collection$addAll(final Collection<T> collection1,
                                          final Collection<? extends T> collection2) {
    Runtime.recordVirtualRead(collection2);
    Runtime.recordVirtualWrite(collection1);
    return collection1.addAll(collection2);
  }

  /**
   * Counted as a write even when the collection is already empty.
   */
  public static <T> void collection$clear(final Collection<T> collection) {
    Runtime.recordVirtualWrite(collection);
    collection.clear();
  }

  /**
   * Only the collection is reported; t's own equals is called by the delegate while scanning.
   */
  public static <T> boolean collection$contains(final Collection<T> collection,
                                                final T t) {
    Runtime.recordVirtualRead(collection);
    return collection.contains(t);
  }

  /**
   * Both collections are reported as read; an empty collection2 makes the result true.
   */
  public static <T> boolean collection$containsAll(final Collection<T> collection1,
                                                   final Collection<? extends T>
                                                           collection2) {
    Runtime.recordVirtualRead(collection1);
    Runtime.recordVirtualRead(collection2);
    return collection1.containsAll(collection2);
  }

  /**
   * Both sides are reported as reads whatever o is; a null o is passed to recordVirtualRead as it
   * is, and equals then returns false.
   */
  public static <T> boolean collection$equals(final Collection<T> collection,
                                              final Object o) {
    Runtime.recordVirtualRead(collection);
    Runtime.recordVirtualRead(o);

    return collection.equals(o);
  }

  /**
   * Computing the hash walks every element, so it is reported as a read.
   */
  public static <T> int collection$hashCode(final Collection<T> collection) {
    Runtime.recordVirtualRead(collection);

    return collection.hashCode();
  }

  /**
   * Reported as a read because emptiness depends on the contents.
   */
  public static <T> boolean collection$isEmpty(final Collection<T> collection) {
    Runtime.recordVirtualRead(collection);
    return collection.isEmpty();
  }

  /**
   * The read is reported when the stream is created; elements are pulled later by the terminal
   * operation.
   */
  public static <T> Stream<T> collection$parallelStream(final Collection<T> collection) {
    Runtime.recordVirtualRead(collection);
    return collection.parallelStream();
  }

  /**
   * Counted as a write even when t is absent and remove returns false.
   */
  public static <T> boolean collection$remove(final Collection<T> collection,
                                              final T t) {
    Runtime.recordVirtualWrite(collection);
    return collection.remove(t);

  }

  /**
   * collection2 is read and collection1 is written; every element equal to one in collection2 is
   * removed, so [1, 2, 2, 3] minus [2] gives [1, 3].
   */
  public static <T> boolean collection$removeAll(final Collection<T> collection1,
                                                 final Collection<? extends T>
                                                         collection2) {
    Runtime.recordVirtualRead(collection2);
    Runtime.recordVirtualWrite(collection1);
    return collection1.removeAll(collection2);
  }

  /**
   * The predicate runs inside the delegate; the write is reported even when no element matches.
   */
  public static <T> boolean collection$removeIf(final Collection<T> collection,
                                                final Predicate<? super T> predicate) {
    Runtime.recordVirtualWrite(collection);
    return collection.removeIf(predicate);
  }

  /**
   * Keeps only elements also in collection2, so [1, 2, 3] retaining [2, 5] leaves [2].
   */
  public static <T> boolean collection$retainAll(final Collection<T> collection1,
                                                 final Collection<? extends T>
                                                         collection2) {
    Runtime.recordVirtualRead(collection2);
    Runtime.recordVirtualWrite(collection1);
    return collection1.retainAll(collection2);
  }

  /**
   * Reported as a read; size depends on the contents.
   */
  public static <T> int collection$size(final Collection<T> collection) {
    Runtime.recordVirtualRead(collection);
    return collection.size();
  }

  /**
   * The read is reported when the spliterator is created, not as it is traversed.
   */
  public static <T> Spliterator<T> collection$spliterator(final Collection<T> collection) {
    Runtime.recordVirtualRead(collection);
    return collection.spliterator();
  }

  /**
   * The read is reported at stream creation; later terminal operations are not reported again.
   */
  public static <T> Stream<T> collection$stream(final Collection<T> collection) {
    Runtime.recordVirtualRead(collection);
    return collection.stream();
  }

  /**
   * Returns a new array of the elements; no alias to the collection is registered.
   */
  public static <T> Object[] collection$toArray(final Collection<T> collection) {
    Runtime.recordVirtualRead(collection);
    return collection.toArray();
  }

  /**
   * If t_array has room, the elements go into it and that same array is returned, with the slot
   * after the last element set to null; otherwise a new array of its runtime type is made. Only
   * the collection is reported.
   */
  public static <T> Object[] collection$toArray(final Collection<T> collection,
                                                final T[] t_array) {
    Runtime.recordVirtualRead(collection);
    return collection.toArray(t_array);
  }

  // ---------------------------
  // Wrapper functions for List
  // ---------------------------

  public static <T> void list$add(final List<T> list,
                                  final int index, final T t) {
    // index must lie in [0, size]; add(1, x) on [a, b] gives [a, x, b].
    Runtime.recordVirtualWrite(list);
    list.add(index, t);
  }

  /**
   * Here the target is reported before the source, the reverse of collection$addAll; index must
   * lie in [0, size].
   */
  public static <T> boolean list$addAll(final List<T> list,
                                        final int index,
                                        final Collection<? extends T> collection) {
    Runtime.recordVirtualWrite(list);
    Runtime.recordVirtualRead(collection);

    return list.addAll(index, collection);
  }

  /**
   * index outside [0, size) throws IndexOutOfBoundsException after the read.
   */
  public static <T> T list$get(final List<T> list, final int index) {
    Runtime.recordVirtualRead(list);
    return list.get(index);
  }

  /**
   * Returns the first index whose element equals t, or -1; a null t matches a null element.
   */
  public static <T> int list$indexOf(final List<T> list,
                                     final T t) {
    Runtime.recordVirtualRead(list);
    return list.indexOf(t);
  }

  /**
   * Returns the last matching index, or -1 when absent.
   */
  public static <T> int list$lastIndexOf(final List<T> list,
                                         final T t) {
    Runtime.recordVirtualRead(list);
    return list.lastIndexOf(t);
  }

  /**
   * The list iterator and its list go to recordVirtualAlias, so its later next, previous, add and
   * set calls, recorded on the iterator, have a known source.
   */
  public static <T> ListIterator<T> list$listIterator(List<T> list) {
    Runtime.recordVirtualRead(list);
    return Runtime.recordVirtualAlias(list.listIterator(), list);
  }

  /**
   * index sets the starting cursor, so previous would first return element index minus one; index
   * outside [0, size] throws IndexOutOfBoundsException.
   */
  public static <T> ListIterator<T> list$listIterator(final List<T> list,
                                                      final int index) {
    Runtime.recordVirtualRead(list);
    return Runtime.recordVirtualAlias(list.listIterator(index), list);
  }

  /**
   * Removes by position and returns the removed element; on [a, b, c], index 1 removes and returns
   * b.
   */
  public static <T> T list$remove(final List<T> list, final int index) {
    Runtime.recordVirtualWrite(list);
    return list.remove(index);
  }

  /**
   * Applies the operator to each element in place, for example doubling turns [1, 2] into [2, 4].
   */
  public static <T> void list$replaceAll(final List<T> list,
                                         final UnaryOperator<T> unaryOperator) {
    Runtime.recordVirtualWrite(list);
    list.replaceAll(unaryOperator);
  }

  /**
   * Returns the element that was at index before the replacement.
   */
  public static <T> T list$set(final List<T> list,
                               final int index, final T t) {
    Runtime.recordVirtualWrite(list);
    return list.set(index, t);
  }

  /**
   * A null comparator sorts by natural ordering; elements that are not mutually comparable throw
   * ClassCastException.
   */
  public static <T> void list$sort(final List<T> list,
                                   final Comparator<? super T> comparator) {
    Runtime.recordVirtualWrite(list);
    list.sort(comparator);
  }

  /**
   * The sublist is a view backed by list, so it is registered as an alias of list; subList(1, 3)
   * of [a, b, c, d] is [b, c].
   */
  public static <T> List<T> list$subList(List<T> list, int startIndex, int endIndex) {
    Runtime.recordVirtualRead(list);
    return Runtime.recordVirtualAlias(list.subList(startIndex, endIndex), list);
  }

  // -------------------------------
  // Wrapper functions for AbstractList
  // -------------------------------
  public static <T> String abstractlist$toString(final AbstractList<T> abstractColl) {
    // Builds text such as [1, 2] from every element, running each element's toString inside the
    // delegate.
    Runtime.recordVirtualRead(abstractColl);
    return abstractColl.toString();
  }

  // ----------------------------
  // Wrapper functions for ArrayList
  // ----------------------------
  public static <T> Object arraylist$clone(final ArrayList<T> arrayList) {
    // The clone is a new list holding the same element references; it is returned without an alias
    // record.
    Runtime.recordVirtualRead(arrayList);
    return arrayList.clone();
  }

  /**
   * Nothing is reported; only storage grows.
   */
  public static <T> void arraylist$ensureCapacity(final ArrayList<T> arrayList,
                                                  final int minCapacity) {
    arrayList.ensureCapacity(minCapacity);
  }

  /**
   * Nothing is reported; only storage shrinks.
   */
  public static <T> void arraylist$trimToSize(final ArrayList<T> arrayList) {
    arrayList.trimToSize();
  }

  // -------------------------
  // Wrapper functions for Vector
  // -------------------------

  public static <T> void vector$addElement(final Vector<T> vector, final T t) {
    // Appends t at the end, the same as add.
    Runtime.recordVirtualWrite(vector);
    vector.addElement(t);
  }

  /**
   * Nothing is reported; capacity is storage size.
   */
  public static <T> int vector$capacity(final Vector<T> vector) {
    return vector.capacity();
  }

  /**
   * The clone holds the same element references in a new vector and is not aliased.
   */
  public static <T> Object vector$clone(final Vector<T> vector) {
    Runtime.recordVirtualRead(vector);
    return vector.clone();
  }

  /**
   * anArray receives the elements but is not reported; it must be at least size long, or
   * IndexOutOfBoundsException follows.
   */
  public static <T> void vector$copyInto(final Vector<T> vector, final Object[] anArray) {
    Runtime.recordVirtualRead(vector);
    vector.copyInto(anArray);
  }

  /**
   * index outside [0, size) throws ArrayIndexOutOfBoundsException.
   */
  public static <T> T vector$elementAt(final Vector<T> vector, final int index) {
    Runtime.recordVirtualRead(vector);
    return vector.elementAt(index);
  }

  /**
   * The Enumeration walks the live vector but is returned without an alias record.
   */
  public static <T> Enumeration<T> vector$elements(final Vector<T> vector) {
    Runtime.recordVirtualRead(vector);

    return vector.elements();
  }

  public static <T> void vector$ensureCapacity(final Vector<T> vector, final int minCapacity) {
    vector.ensureCapacity(minCapacity);
  }

  /**
   * An empty vector throws NoSuchElementException after the read.
   */
  public static <T> T vector$firstElement(final Vector<T> vector) {
    Runtime.recordVirtualRead(vector);
    return vector.firstElement();
  }

  /**
   * Searches forward from startIndex; a negative startIndex throws IndexOutOfBoundsException.
   */
  public static <T> int vector$indexOf(final Vector<T> vector, final T t, final int startIndex) {
    Runtime.recordVirtualRead(vector);
    return vector.indexOf(t, startIndex);
  }

  /**
   * Parameters come as element then index, the reverse of list$add; index must lie in [0, size].
   */
  public static <T> void vector$insertElementAt(final Vector<T> vector,
                                                final T t, final int index) {
    Runtime.recordVirtualWrite(vector);
    vector.insertElementAt(t, index);
  }

  /**
   * An empty vector throws NoSuchElementException.
   */
  public static <T> T vector$lastElement(final Vector<T> vector) {
    Runtime.recordVirtualRead(vector);
    return vector.lastElement();
  }

  /**
   * Searches backwards from index; an index at or past size throws IndexOutOfBoundsException.
   */
  public static <T> int vector$lastIndexOf(final Vector<T> vector,
                                           final T t, final int index) {
    Runtime.recordVirtualRead(vector);
    return vector.lastIndexOf(t, index);
  }

  /**
   * Empties the vector; counted as a write even when already empty.
   */
  public static <T> void vector$removeAllElements(final Vector<T> vector) {
    Runtime.recordVirtualWrite(vector);
    vector.removeAllElements();
  }

  /**
   * Removes only the first element equal to obj and returns whether one was found.
   */
  public static <T> boolean vector$removeElement(final Vector<T> vector, final Object obj) {
    Runtime.recordVirtualWrite(vector);
    return vector.removeElement(obj);
  }

  /**
   * Shifts later elements left by one; index outside [0, size) throws.
   */
  public static <T> void vector$removeElementAt(final Vector<T> vector, final int index) {
    Runtime.recordVirtualWrite(vector);
    vector.removeElementAt(index);
  }

  /**
   * Parameters come as element then index, and nothing is returned, unlike list$set.
   */
  public static <T> void vector$setElementAt(final Vector<T> vector,
                                             final T t, final int index) {
    Runtime.recordVirtualWrite(vector);
    vector.setElementAt(t, index);
  }

  /**
   * Growing pads with null elements; shrinking discards the tail; a negative size throws.
   */
  public static <T> void vector$setSize(final Vector<T> vector, final int newSize) {
    Runtime.recordVirtualWrite(vector);
    vector.setSize(newSize);
  }

  /**
   * Builds text from every element in order.
   */
  public static <T> String vector$toString(final Vector<T> vector) {
    Runtime.recordVirtualRead(vector);
    return vector.toString();
  }

  /**
   * Nothing is reported; only storage shrinks.
   */
  public static <T> void vector$trimToSize(final Vector<T> vector) {
    vector.trimToSize();
  }

  // ----------------------------
  // Wrapper functions for Stack
  // ----------------------------

  public static <T> boolean stack$empty(final Stack<T> stack) {
    // Reported as a read because the answer depends on the contents.
    Runtime.recordVirtualRead(stack);
    return stack.empty();
  }

  /**
   * An empty stack throws EmptyStackException after the read.
   */
  public static <T> T stack$peek(final Stack<T> stack) {
    Runtime.recordVirtualRead(stack);
    return stack.peek();
  }

  /**
   * Removes the top element; an empty stack throws EmptyStackException after the write is
   * reported.
   */
  public static <T> T stack$pop(final Stack<T> stack) {
    Runtime.recordVirtualWrite(stack);
    return stack.pop();
  }

  /**
   * Returns item itself, which now sits on top.
   */
  public static <T> T stack$push(final Stack<T> stack, final T item) {
    Runtime.recordVirtualWrite(stack);
    return stack.push(item);
  }

  /**
   * Returns the 1-based distance from the top: after pushing a, b, c, search(c) is 1 and search(a)
   * is 3; an absent obj gives -1.
   */
  public static <T> int stack$search(final Stack<T> stack, final Object obj) {
    Runtime.recordVirtualRead(stack);
    return stack.search(obj);
  }

// ----------------------------
// Wrapper functions for Queue
// ----------------------------

  public static <T> T queue$element(final Queue<T> queue) {
    // Unlike queue$peek, an empty queue throws NoSuchElementException.
    Runtime.recordVirtualRead(queue);
    return queue.element();
  }

  /**
   * Counted as a write even when a bounded queue rejects t and offer returns false.
   */
  public static <T> boolean queue$offer(final Queue<T> queue, final T t) {
    Runtime.recordVirtualWrite(queue);
    return queue.offer(t);
  }

  /**
   * Returns null for an empty queue instead of throwing.
   */
  public static <T> T queue$peek(final Queue<T> queue) {
    Runtime.recordVirtualRead(queue);
    return queue.peek();
  }

  /**
   * Counted as a write even when the queue is empty and poll returns null.
   */
  public static <T> T queue$poll(final Queue<T> queue) {
    Runtime.recordVirtualWrite(queue);
    return queue.poll();
  }

  /**
   * An empty queue throws NoSuchElementException after the write is reported.
   */
  public static <T> T queue$remove(final Queue<T> queue) {
    Runtime.recordVirtualWrite(queue);
    return queue.remove();
  }

  // ----------------------------------
  // Wrapper functions for AbstractQueue
  // ----------------------------------
  public static <T> String abstractmap$toString(final AbstractQueue<T> queue) {
    // The text lists elements in iteration order, which for a PriorityQueue is not sorted order.
    Runtime.recordVirtualRead(queue);
    return queue.toString();
  }


  // --------------------------------
  // Wrapper functions for PriorityQueue
  // --------------------------------

  public static <T> Comparator<? super T> priorityqueue$comparator(final PriorityQueue<T>
                                                                           queue) {
    // Nothing is reported; a null result means the queue uses natural ordering.
    return queue.comparator();
  }


// ----------------------------
// Wrapper functions for Deque
// ----------------------------

  public static <T> void deque$addFirst(final Deque<T> deque, final T t) {
    // An ArrayDeque rejects a null t with NullPointerException after the write is reported.
    Runtime.recordVirtualWrite(deque);
    deque.addFirst(t);
  }

  public static <T> void deque$addLast(final Deque<T> deque, final T t) {
    // Adds at the tail; a capacity-limited deque throws IllegalStateException when full.
    Runtime.recordVirtualWrite(deque);
    deque.addLast(t);
  }

  /**
   * The descending iterator is a view of the deque, so it is registered as an alias of it.
   */
  public static <T> Iterator<T> deque$descendingIterator(Deque<T> deque) {
    Runtime.recordVirtualRead(deque);
    return Runtime.recordVirtualAlias(deque.descendingIterator(), deque);
  }

  /**
   * An empty deque throws NoSuchElementException.
   */
  public static <T> T deque$getFirst(final Deque<T> deque) {
    Runtime.recordVirtualRead(deque);
    return deque.getFirst();
  }

  /**
   * An empty deque throws NoSuchElementException.
   */
  public static <T> T deque$getLast(final Deque<T> deque) {
    Runtime.recordVirtualRead(deque);
    return deque.getLast();
  }

  /**
   * Counted as a write even when offerFirst returns false.
   */
  public static <T> boolean deque$offerFirst(final Deque<T> deque, final T t) {
    Runtime.recordVirtualWrite(deque);
    return deque.offerFirst(t);
  }

  /**
   * Counted as a write even when offerLast returns false.
   */
  public static <T> boolean deque$offerLast(final Deque<T> deque, final T t) {
    Runtime.recordVirtualWrite(deque);
    return deque.offerLast(t);
  }

  /**
   * Returns null for an empty deque.
   */
  public static <T> T deque$peekFirst(final Deque<T> deque) {
    Runtime.recordVirtualRead(deque);
    return deque.peekFirst();
  }

  /**
   * Returns null for an empty deque.
   */
  public static <T> T deque$peekLast(final Deque<T> deque) {
    Runtime.recordVirtualRead(deque);
    return deque.peekLast();
  }

  /**
   * Counted as a write even when the deque is empty and null is returned.
   */
  public static <T> T deque$pollFirst(final Deque<T> deque) {
    Runtime.recordVirtualWrite(deque);
    return deque.pollFirst();
  }

  /**
   * Counted as a write even when null is returned for an empty deque.
   */
  public static <T> T deque$pollLast(final Deque<T> deque) {
    Runtime.recordVirtualWrite(deque);
    return deque.pollLast();
  }

  /**
   * Same as removeFirst; an empty deque throws NoSuchElementException.
   */
  public static <T> T deque$pop(final Deque<T> deque) {
    Runtime.recordVirtualWrite(deque);
    return deque.pop();
  }

  /**
   * Same as addFirst, so the pushed element is the next one pop returns.
   */
  public static <T> void deque$push(final Deque<T> deque, final T t) {
    Runtime.recordVirtualWrite(deque);
    deque.push(t);
  }

  /**
   * An empty deque throws NoSuchElementException after the write.
   */
  public static <T> T deque$removeFirst(final Deque<T> deque) {
    Runtime.recordVirtualWrite(deque);
    return deque.removeFirst();
  }

  /**
   * Scans from head to tail and removes only the first equal element; a write is reported even
   * when nothing matches.
   */
  public static <T> boolean deque$removeFirstOccurrence(final Deque<T> deque,
                                                        final Object o) {
    Runtime.recordVirtualWrite(deque);
    return deque.removeFirstOccurrence(o);
  }

  /**
   * An empty deque throws NoSuchElementException after the write.
   */
  public static <T> T deque$removeLast(final Deque<T> deque) {
    Runtime.recordVirtualWrite(deque);
    return deque.removeLast();
  }

  /**
   * Scans from tail to head and removes only the last equal element.
   */
  public static <T> boolean deque$removeLastOccurrence(final Deque<T> deque,
                                                       final Object o) {
    Runtime.recordVirtualWrite(deque);
    return deque.removeLastOccurrence(o);
  }

// --------------------------------
// Wrapper functions for ArrayDeque
// --------------------------------

  public static <T> String arraydeque$toString(final ArrayDeque<T> arrayDeque) {
    // Lists elements from head to tail.
    Runtime.recordVirtualRead(arrayDeque);
    return arrayDeque.toString();
  }

  /**
   * Returns a new ArrayDeque with the same element references, typed as ArrayDeque rather than
   * Object.
   */
  public static <T> ArrayDeque<T> arraydeque$clone(final ArrayDeque<T> arrayDeque) {
    Runtime.recordVirtualRead(arrayDeque);
    return arrayDeque.clone();
  }

// --------------------------------
// Wrapper functions for LinkedList
// --------------------------------

  public static <T> Object linkedlist$clone(final LinkedList<T> arrayList) {
    // The clone shares element references with the original list and is not aliased.
    Runtime.recordVirtualRead(arrayList);
    return arrayList.clone();
  }

  // ----------------------------------
  // Wrapper functions for AbstractSet
  // ----------------------------------
  public static <T> String abstractmap$toString(final AbstractSet<T> set) {
    // Lists elements in the set's iteration order, which for a HashSet follows hashing, not
    // insertion.
    Runtime.recordVirtualRead(set);
    return set.toString();
  }

  // ----------------------------------
  // Wrapper functions for SortedSet
  // ----------------------------------

  public static <T> Comparator<? super T> sortedset$comparator(final SortedSet<T> sortedSet) {
    // Nothing is reported; null means natural ordering.
    return sortedSet.comparator();
  }

  /**
   * An empty set throws NoSuchElementException.
   */
  public static <T> T sortedset$first(final SortedSet<T> sortedSet) {
    Runtime.recordVirtualRead(sortedSet);
    return sortedSet.first();
  }

  /**
   * The head set holds elements strictly below t and is backed by sortedSet, so it is aliased; {1,
   * 3, 5} with t 4 gives {1, 3}. Adding an element at or above t through the view throws
   * IllegalArgumentException.
   */
  public static <T> SortedSet<T> sortedset$headSet(final SortedSet<T> sortedSet,
                                                   final T t) {
    Runtime.recordVirtualRead(sortedSet);
    return Runtime.recordVirtualAlias(sortedSet.headSet(t), sortedSet);
  }

  /**
   * An empty set throws NoSuchElementException.
   */
  public static <T> T sortedset$last(final SortedSet<T> sortedSet) {
    Runtime.recordVirtualRead(sortedSet);
    return sortedSet.last();
  }

  /**
   * The view covers [fromElement, toElement), so {1, 3, 5, 7} from 3 to 7 gives {3, 5};
   * fromElement above toElement throws IllegalArgumentException.
   */
  public static <T> SortedSet<T> sortedset$subSet(final SortedSet<T> sortedSet, final T fromElement, final T toElement) {
    Runtime.recordVirtualRead(sortedSet);
    return Runtime.recordVirtualAlias(sortedSet.subSet(fromElement, toElement), sortedSet);
  }

  /**
   * The view holds elements at or above fromElement, so {1, 3, 5} from 3 gives {3, 5}.
   */
  public static <T> SortedSet<T> sortedset$tailSet(final SortedSet<T> sortedSet, final T fromElement) {
    Runtime.recordVirtualRead(sortedSet);
    return Runtime.recordVirtualAlias(sortedSet.tailSet(fromElement), sortedSet);
  }

  // ----------------------------------
  // Wrapper functions for NavigableSet
  // ----------------------------------


  public static <T> T navigableset$ceiling(final NavigableSet<T> navigableSet, final T e) {
    // Returns the least element at or above e, or null; {1, 3, 5} with e 4 gives 5.
    Runtime.recordVirtualRead(navigableSet);
    return navigableSet.ceiling(e);
  }

  /**
   * The descending iterator walks the live set, so it is aliased to it.
   */
  public static <T> Iterator<T> navigableset$descendingIterator(final NavigableSet<T> navigableSet) {
    Runtime.recordVirtualRead(navigableSet);
    return Runtime.recordVirtualAlias(navigableSet.descendingIterator(), navigableSet);
  }

  /**
   * The reverse-order view shares storage with navigableSet and is aliased to it.
   */
  public static <T> NavigableSet<T> navigableset$descendingSet(final NavigableSet<T> navigableSet) {
    Runtime.recordVirtualRead(navigableSet);
    return Runtime.recordVirtualAlias(navigableSet.descendingSet(), navigableSet);
  }

  /**
   * Returns the greatest element at or below e, or null; {1, 3, 5} with e 4 gives 3.
   */
  public static <T> T navigableset$floor(final NavigableSet<T> navigableSet, final T e) {
    Runtime.recordVirtualRead(navigableSet);
    return navigableSet.floor(e);
  }

  /**
   * inclusive decides whether toElement itself belongs; {1, 3, 5} with 3 and true gives {1, 3},
   * with false gives {1}.
   */
  public static <T> NavigableSet<T> navigableset$headSet(final NavigableSet<T> navigableSet, final T toElement, final boolean inclusive) {
    Runtime.recordVirtualRead(navigableSet);
    return Runtime.recordVirtualAlias(navigableSet.headSet(toElement, inclusive), navigableSet);
  }

  /**
   * Strictly greater: {1, 3, 5} with e 3 gives 5, and with e 5 gives null.
   */
  public static <T> T navigableset$higher(final NavigableSet<T> navigableSet, final T e) {
    Runtime.recordVirtualRead(navigableSet);
    return navigableSet.higher(e);
  }

  /**
   * Strictly lower: {1, 3, 5} with e 3 gives 1.
   */
  public static <T> T navigableset$lower(final NavigableSet<T> navigableSet, final T e) {
    Runtime.recordVirtualRead(navigableSet);
    return navigableSet.lower(e);
  }

  /**
   * Removes and returns the lowest element, or null when empty; the write is reported either way.
   */
  public static <T> T navigableset$pollFirst(final NavigableSet<T> navigableSet) {
    Runtime.recordVirtualWrite(navigableSet);
    return navigableSet.pollFirst();
  }

  /**
   * Removes and returns the highest element, or null when empty.
   */
  public static <T> T navigableset$pollLast(final NavigableSet<T> navigableSet) {
    Runtime.recordVirtualWrite(navigableSet);
    return navigableSet.pollLast();
  }

  /**
   * Both ends have their own inclusive flag; {1, 3, 5} with 1 exclusive and 5 inclusive gives {3,
   * 5}.
   */
  public static <T> NavigableSet<T> navigableset$subSet(final NavigableSet<T> navigableSet, final T fromElement, final boolean fromInclusive, final T toElement, final boolean toInclusive) {
    Runtime.recordVirtualRead(navigableSet);
    return Runtime.recordVirtualAlias(navigableSet.subSet(fromElement, fromInclusive, toElement, toInclusive), navigableSet);
  }

  /**
   * {1, 3, 5} from 3 exclusive gives {5}; the view is aliased to the set.
   */
  public static <T> NavigableSet<T> navigableset$tailSet(final NavigableSet<T> navigableSet, final T fromElement, final boolean inclusive) {
    Runtime.recordVirtualRead(navigableSet);
    return Runtime.recordVirtualAlias(navigableSet.tailSet(fromElement, inclusive), navigableSet);
  }

  // ----------------------------------
  // Wrapper functions for TreeSet
  // ----------------------------------
  public static <T> Object treeset$clone(final TreeSet<T> set) {
    // The clone keeps the same comparator and element references and is not aliased.
    Runtime.recordVirtualRead(set);
    return set.clone();
  }

  // ----------------------------------
  // Wrapper functions for EnumSet
  // ----------------------------------
  public static <T extends Enum<T>> EnumSet<T> enumset$clone(final EnumSet<T> set) {
    // Returns a new EnumSet with the same members.
    Runtime.recordVirtualRead(set);
    return set.clone();
  }

  // ----------------------------------
  // Wrapper functions for HashSet
  // ----------------------------------
  public static <T extends Enum<T>> Object hashset$clone(final HashSet<T> hashSet) {
    // The clone shares element references with the original set and is not aliased.
    Runtime.recordVirtualRead(hashSet);
    return hashSet.clone();
  }

  // -----------------------------
  // Wrapper functions for Map
  // -----------------------------

  public static <K, V> void map$clear(final Map<K, V> map) {
    // Counted as a write even when the map is already empty.
    Runtime.recordVirtualWrite(map);
    map.clear();
  }

  /**
   * A null result for an absent key leaves the map unchanged and a null result for a present key
   * removes it, yet the write is reported in every case.
   */
  public static <K, V> V map$compute(Map<K, V> map, K key, BiFunction<? super K, ? super V,
          ? extends V> remappingFunction) {
    Runtime.recordVirtualWrite(map);
    return map.compute(key, remappingFunction);
  }

  /**
   * The write is reported even when key is already present and mappingFunction never runs.
   */
  public static <K, V> V map$computeIfAbsent(final Map<K, V> map,
                                             K key,
                                             Function<? super K, ? extends V>
                                                        mappingFunction) {
    Runtime.recordVirtualWrite(map);
    return map.computeIfAbsent(key, mappingFunction);
  }

  /**
   * mappingFunction runs only for a key with a non-null value; a null result removes the key.
   */
  public static <K, V> V map$computeIfPresent(final Map<K, V> map,
                                              K key,
                                              BiFunction<? super K, ? super V,
                                                      ? extends V>
                                                      remappingFunction) {

    Runtime.recordVirtualWrite(map);
    return map.computeIfPresent(key, remappingFunction);
  }

  /**
   * Reported as a read of the whole map; key's hashCode and equals run inside the delegate.
   */
  public static <K, V> boolean map$containsKey(final Map<K, V> map, final K key) {
    Runtime.recordVirtualRead(map);
    return map.containsKey(key);
  }

  /**
   * For a HashMap this scans every value.
   */
  public static <K, V> boolean map$containsValue(final Map<K, V> map, final V value) {
    Runtime.recordVirtualRead(map);
    return map.containsValue(value);
  }

  /**
   * The entry set is backed by the map, so it is aliased; entries taken from it can change the map
   * through setValue.
   */
  public static <K, V> Set<Map.Entry<K, V>> map$entrySet(final Map<K, V> map) {
    Runtime.recordVirtualRead(map);
    return Runtime.recordVirtualAlias(map.entrySet(), map);
  }

  /**
   * Both sides are reported as reads; maps with the same mappings are equal even across types,
   * such as a HashMap and a TreeMap.
   */
  public static <K, V> boolean map$equals(final Map<K, V> map1, final Object o) {
    Runtime.recordVirtualRead(map1);
    Runtime.recordVirtualRead(o);
    return map1.equals(o);
  }

  /**
   * One read stands for the whole traversal; the action runs inside the delegate for each mapping.
   */
  public static <K, V> void map$forEach(final Map<K, V> map,
                                        final BiConsumer<? super K, ? super V> action) {
    Runtime.recordVirtualRead(map);
    map.forEach(action);
  }

  /**
   * Returns null both for an absent key and for a key mapped to null; containsKey tells them
   * apart.
   */
  public static <K, V> V map$get(final Map<K, V> map, final K key) {
    Runtime.recordVirtualRead(map);
    return map.get(key);
  }

  /**
   * For a HashMap, a key mapped to null returns null, not defaultValue; the default is used only
   * when no mapping exists.
   */
  public static <K, V> V map$getOrDefault(final Map<K, V> map,
                                          final K key, final V defaultValue) {
    Runtime.recordVirtualRead(map);
    return map.getOrDefault(key, defaultValue);
  }

  /**
   * Nothing is reported for the hash computation.
   */
  public static <K, V> int map$hashCode(final Map<K, V> map) {
    return map.hashCode();
  }

  /**
   * Reported as a read; emptiness depends on the contents.
   */
  public static <K, V> boolean map$isEmpty(final Map<K, V> map) {
    Runtime.recordVirtualRead(map);
    return map.isEmpty();
  }

  /**
   * The key set is backed by the map, so removing a key through it removes the mapping; it is
   * aliased to the map.
   */
  public static <K, V> Set<K> map$keySet(Map<K, V> map) {
    Runtime.recordVirtualRead(map);
    return Runtime.recordVirtualAlias(map.keySet(), map);
  }

  /**
   * A null value throws NullPointerException; with Integer::sum as remappingFunction, an absent
   * key gets value and a present count of 2 with value 1 becomes 3. A null result removes the key.
   */
  public static <K, V> V map$merge(
      Map<K, V> self, K key, V value, BiFunction<? super V, ? super V, ? extends V> remappingFunction) {
    Runtime.recordVirtualWrite(self);
    return self.merge(key, value, remappingFunction);
  }
  /**
   * Returns the previous value, or null when the key was absent or mapped to null.
   */
  public static <K, V> V map$put(Map<K, V> self, K key, V value) {
    Runtime.recordVirtualWrite(self);
    return self.put(key, value);
  }
  /**
   * The target is reported as written before m is reported as read.
   */
  public static <K, V> void map$putAll(Map<K, V> self, Map<? extends K, ? extends V> m) {
    Runtime.recordVirtualWrite(self);
    Runtime.recordVirtualRead(m);
    self.putAll(m);
  }
  /**
   * The write is reported even when key is present; a HashMap also replaces an existing null
   * value.
   */
  public static <K, V> V map$putIfAbsent(Map<K, V> self, K key, V value) {
    Runtime.recordVirtualWrite(self);
    return self.putIfAbsent(key, value);
  }
  /**
   * Returns the removed value, or null when none.
   */
  public static <K, V> V map$remove(Map<K, V> self, Object key) {
    Runtime.recordVirtualWrite(self);
    return self.remove(key);
  }
  /**
   * Removes only when key is currently mapped to a value equal to value.
   */
  public static <K, V> boolean map$remove(Map<K, V> self, Object key, Object value) {
    Runtime.recordVirtualWrite(self);
    return self.remove(key, value);
  }
  /**
   * Replaces only when key already has a mapping; returns the old value or null.
   */
  public static <K, V> V map$replace(Map<K, V> self, K key, V value) {
    Runtime.recordVirtualWrite(self);
    return self.replace(key, value);
  }
  /**
   * Replaces only when the current value equals oldValue; returns whether it did.
   */
  public static <K, V> boolean map$replace(Map<K, V> self, K key, V oldValue, V newValue) {
    Runtime.recordVirtualWrite(self);
    return self.replace(key, oldValue, newValue);
  }
  /**
   * Applies function to every mapping in place.
   */
  public static <K, V> void map$replaceAll(
      Map<K, V> self, BiFunction<? super K, ? super V, ? extends V> function) {
    Runtime.recordVirtualWrite(self);
    self.replaceAll(function);
  }
  /**
   * Reported as a read; size depends on the contents.
   */
  public static <K, V> int map$size(Map<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.size();
  }
  /**
   * The values collection is backed by the map, so it is aliased to it.
   */
  public static <K, V> Collection<V> map$values(Map<K, V> self) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.values(), self);
  }

  /**
   * The entry wrappers for equals, getKey, getValue and hashCode report nothing to Runtime; only
   * setValue is recorded.
   */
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
  /**
   * The write is reported on the entry itself, not on its map; entries from TreeMap navigation
   * methods throw UnsupportedOperationException here.
   */
  public static <K, V> V mapentry$setValue(Map.Entry<K, V> self, V value) {
    Runtime.recordVirtualWrite(self);
    return self.setValue(value);
  }

  /**
   * Takes a SortedMap; nothing is reported, and null means natural key ordering.
   */
  public static <K, V> Comparator<? super K> map$comparator(SortedMap<K, V> self) {
    return self.comparator();
  }
  /**
   * An empty map throws NoSuchElementException.
   */
  public static <K, V> K sortedmap$firstKey(SortedMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.firstKey();
  }
  /**
   * The head map holds keys strictly below toKey and is backed by self, so it is aliased.
   */
  public static <K, V> SortedMap<K, V> sortedmap$headMap(SortedMap<K, V> self, K toKey) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.headMap(toKey), self);
  }
  /**
   * An empty map throws NoSuchElementException.
   */
  public static <K, V> K sortedmap$lastKey(SortedMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.lastKey();
  }
  /**
   * The view covers keys in [fromKey, toKey) and is aliased to self.
   */
  public static <K, V> SortedMap<K, V> sortedmap$subMap(SortedMap<K, V> self, K fromKey, K toKey) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.subMap(fromKey, toKey), self);
  }
  /**
   * The view holds keys at or above fromKey and is aliased to self.
   */
  public static <K, V> SortedMap<K, V> sortedmap$tailMap(SortedMap<K, V> self, K fromKey) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.tailMap(fromKey), self);
  }

  /**
   * The entry for the least key at or above key is aliased to the map; null goes to
   * recordVirtualAlias when no such key exists.
   */
  public static <K, V> Map.Entry<K, V> navigablemap$ceilingEntry(NavigableMap<K, V> self, K key) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.ceilingEntry(key), self);
  }
  /**
   * Returns the least key at or above key, or null.
   */
  public static <K, V> K navigablemap$ceilingKey(NavigableMap<K, V> self, K key) {
    Runtime.recordVirtualRead(self);
    return self.ceilingKey(key);
  }
  /**
   * The reverse-order key set is backed by the map and aliased to it.
   */
  public static <K, V> NavigableSet<K> navigablemap$descendingKeySet(NavigableMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.descendingKeySet(), self);
  }
  /**
   * The reverse-order map view shares storage with self and is aliased to it.
   */
  public static <K, V> NavigableMap<K, V> navigablemap$descendingMap(NavigableMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.descendingMap(), self);
  }
  /**
   * Returns null for an empty map; otherwise the lowest entry, aliased to the map.
   */
  public static <K, V> Map.Entry<K, V> navigablemap$firstEntry(NavigableMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.firstEntry(), self);
  }
  /**
   * An empty map throws NoSuchElementException.
   */
  public static <K, V> K navigablemap$firstKey(NavigableMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.firstKey();
  }
  /**
   * The entry for the greatest key at or below key, or null, is aliased to the map.
   */
  public static <K, V> Map.Entry<K, V> navigablemap$floorEntry(NavigableMap<K, V> self, K key) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.floorEntry(key), self);
  }
  /**
   * Returns the greatest key at or below key, or null.
   */
  public static <K, V> K navigablemap$floorKey(NavigableMap<K, V> self, K key) {
    Runtime.recordVirtualRead(self);
    return self.floorKey(key);
  }
  /**
   * inclusive decides whether toKey itself belongs to the view.
   */
  public static <K, V> NavigableMap<K, V> navigablemap$headMap(
      NavigableMap<K, V> self, K toKey, boolean inclusive) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.headMap(toKey, inclusive), self);
  }
  /**
   * The entry for the least key strictly above key, or null, is aliased to the map.
   */
  public static <K, V> Map.Entry<K, V> navigablemap$higherEntry(NavigableMap<K, V> self, K key) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.higherEntry(key), self);
  }
  /**
   * Returns the least key strictly above key, or null.
   */
  public static <K, V> K navigablemap$higherKey(NavigableMap<K, V> self, K key) {
    Runtime.recordVirtualRead(self);
    return self.higherKey(key);
  }
  /**
   * Returns null for an empty map; otherwise the highest entry, aliased to the map.
   */
  public static <K, V> Map.Entry<K, V> navigablemap$lastEntry(NavigableMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.lastEntry(), self);
  }
  /**
   * An empty map throws NoSuchElementException.
   */
  public static <K, V> K navigablemap$lastKey(NavigableMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.lastKey();
  }
  /**
   * The entry for the greatest key strictly below key, or null, is aliased to the map.
   */
  public static <K, V> Map.Entry<K, V> navigablemap$lowerEntry(NavigableMap<K, V> self, K key) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.lowerEntry(key), self);
  }
  /**
   * Returns the greatest key strictly below key, or null.
   */
  public static <K, V> K navigablemap$lowerKey(NavigableMap<K, V> self, K key) {
    Runtime.recordVirtualRead(self);
    return self.lowerKey(key);
  }
  /**
   * The navigable key set is backed by self and aliased to it.
   */
  public static <K, V> NavigableSet<K> navigablemap$navigableKeySet(NavigableMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.navigableKeySet(), self);
  }
  /**
   * Removing the lowest entry counts as a write, and the removed entry is still aliased to the map
   * it came from; an empty map yields null.
   */
  public static <K, V> Map.Entry<K, V> navigablemap$pollFirstEntry(NavigableMap<K, V> self) {
    Runtime.recordVirtualWrite(self);
    return Runtime.recordVirtualAlias(self.pollFirstEntry(), self);
  }
  /**
   * Removes and returns the highest entry, or null when empty; the result is aliased to self.
   */
  public static <K, V> Map.Entry<K, V> navigablemap$pollLastEntry(NavigableMap<K, V> self) {
    Runtime.recordVirtualWrite(self);
    return Runtime.recordVirtualAlias(self.pollLastEntry(), self);
  }
  /**
   * Each end has its own inclusive flag; the view is aliased to self.
   */
  public static <K, V> NavigableMap<K, V> navigablemap$subMap(
      NavigableMap<K, V> self, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.subMap(fromKey, fromInclusive, toKey, toInclusive),
        self);
  }
  /**
   * inclusive decides whether fromKey itself belongs to the view.
   */
  public static <K, V> NavigableMap<K, V> navigablemap$tailMap(
      NavigableMap<K, V> self, K fromKey, boolean inclusive) {
    Runtime.recordVirtualRead(self);
    return Runtime.recordVirtualAlias(self.tailMap(fromKey, inclusive), self);
  }

  /**
   * Produces text such as {a=1, b=2}, running each key's and value's toString inside the delegate.
   */
  public static <K, V> String abstractmap$toString(AbstractMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.toString();
  }

  /**
   * Returns a new EnumMap with the same mappings.
   */
  public static <K extends Enum<K>, V> EnumMap<K, V> enummap$clone(EnumMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.clone();
  }
  /**
   * A null key throws NullPointerException after the write is reported.
   */
  public static <K extends Enum<K>, V> Object enummap$put(EnumMap<K, V> self, K key, V value) {
    Runtime.recordVirtualWrite(self);
    return self.put(key, value);
  }

  /**
   * The clone copies mappings but not the keys and values themselves, and is not aliased.
   */
  public static <K, V> Object hashmap$clone(HashMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.clone();
  }

  /**
   * The clone keeps the comparator and shares key and value references.
   */
  public static <K, V> Object treemap$clone(TreeMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.clone();
  }

  /**
   * The clone keeps identity-based key comparison and shares references.
   */
  public static <K, V> Object identityhashmap$clone(IdentityHashMap<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.clone();
  }

  /**
   * The Enumeration walks the live values and is returned without an alias.
   */
  public static <K, V> Enumeration<V> dictionary$elements(Dictionary<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.elements();
  }
  /**
   * For a Hashtable a null key throws NullPointerException.
   */
  public static <K, V> V dictionary$get(Dictionary<K, V> self, Object key) {
    Runtime.recordVirtualRead(self);
    return self.get(key);
  }
  /**
   * Reported as a read; emptiness depends on the contents.
   */
  public static <K, V> boolean dictionary$isEmpty(Dictionary<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.isEmpty();
  }
  /**
   * The Enumeration walks the live keys and is returned without an alias.
   */
  public static <K, V> Enumeration<K> dictionary$keys(Dictionary<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.keys();
  }
  /**
   * A Hashtable rejects a null key or value with NullPointerException after the write.
   */
  public static <K, V> V dictionary$put(Dictionary<K, V> self, K key, V value) {
    Runtime.recordVirtualWrite(self);
    return self.put(key, value);
  }
  /**
   * Returns the removed value, or null when key was absent.
   */
  public static <K, V> V dictionary$remove(Dictionary<K, V> self, K key) {
    Runtime.recordVirtualWrite(self);
    return self.remove(key);
  }
  /**
   * Reported as a read; size depends on the contents.
   */
  public static <K, V> int dictionary$size(Dictionary<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.size();
  }

  /**
   * The clone shares key and value references with the original.
   */
  public static <K, V> Object hashtable$clone(Hashtable<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.clone();
  }
  /**
   * Tests values, the same as containsValue; a null value throws NullPointerException.
   */
  public static <K, V> boolean hashtable$contains(Hashtable<K, V> self, K value) {
    Runtime.recordVirtualRead(self);
    return self.contains(value);
  }
  /**
   * Produces text such as {b=2, a=1} in the table's iteration order.
   */
  public static <K, V> String hashtable$toString(Hashtable<K, V> self) {
    Runtime.recordVirtualRead(self);
    return self.toString();
  }

  /**
   * self is written and set is read; {0, 1} and {0, 2} leaves self as {0}.
   */
  public static void bitset$and(BitSet self, BitSet set) {
    Runtime.recordVirtualWrite(self);
    Runtime.recordVirtualRead(set);
    self.and(set);
  }
  /**
   * Clears in self every bit set in set; {0, 1} andNot {0, 2} leaves {1}.
   */
  public static void bitset$andNot(BitSet self, BitSet set) {
    Runtime.recordVirtualWrite(self);
    Runtime.recordVirtualRead(set);
    self.andNot(set);
  }
  /**
   * Counts set bits, so {0, 9} gives 2.
   */
  public static int bitset$cardinality(BitSet self) {
    Runtime.recordVirtualRead(self);
    return self.cardinality();
  }
  /**
   * Clears every bit; counted as a write even when none was set.
   */
  public static void bitset$clear(BitSet self) {
    Runtime.recordVirtualWrite(self);
    self.clear();
  }
  /**
   * A negative bitIndex throws IndexOutOfBoundsException.
   */
  public static void bitset$clear(BitSet self, int bitIndex) {
    Runtime.recordVirtualWrite(self);
    self.clear(bitIndex);
  }
  /**
   * Clears [fromIndex, toIndex); fromIndex above toIndex throws IndexOutOfBoundsException.
   */
  public static void bitset$clear(BitSet self, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(self);
    self.clear(fromIndex, toIndex);
  }
  /**
   * Returns an independent copy of the bits.
   */
  public static Object bitset$clone(BitSet self) {
    Runtime.recordVirtualRead(self);
    return self.clone();
  }
  /**
   * Both are reported as read; a non-BitSet set makes the result false.
   */
  public static boolean bitset$equals(BitSet self, Object set) {
    Runtime.recordVirtualRead(self);
    Runtime.recordVirtualRead(set);
    return self.equals(set);
  }
  /**
   * Toggles one bit; a negative index throws IndexOutOfBoundsException.
   */
  public static void bitset$flip(BitSet self, int bitIndex) {
    Runtime.recordVirtualWrite(self);
    self.flip(bitIndex);
  }
  /**
   * Toggles every bit in [fromIndex, toIndex).
   */
  public static void bitset$flip(BitSet self, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(self);
    self.flip(fromIndex, toIndex);
  }
  /**
   * Bits past the end read as false rather than throwing; only a negative index throws.
   */
  public static boolean bitset$get(BitSet self, int bitIndex) {
    Runtime.recordVirtualRead(self);
    return self.get(bitIndex);
  }
  /**
   * Returns a new BitSet of bits [fromIndex, toIndex) shifted down to 0; {3, 5} with range 2 to 6
   * gives {1, 3}.
   */
  public static BitSet bitset$get(BitSet self, int fromIndex, int toIndex) {
    Runtime.recordVirtualRead(self);
    return self.get(fromIndex, toIndex);
  }
  /**
   * Nothing is reported for the hash computation.
   */
  public static int bitset$hashCode(BitSet self) {
    return self.hashCode();
  }
  /**
   * Both sets are read; the result is true when they share any set bit.
   */
  public static boolean bitset$intersects(BitSet self, BitSet set) {
    Runtime.recordVirtualRead(self);
    Runtime.recordVirtualRead(set);
    return self.intersects(set);
  }
  /**
   * True when no bit is set.
   */
  public static boolean bitset$isEmpty(BitSet self) {
    Runtime.recordVirtualRead(self);
    return self.isEmpty();
  }
  /**
   * The highest set bit plus one, so {0, 9} gives 10 and an empty set gives 0.
   */
  public static int bitset$length(BitSet self) {
    Runtime.recordVirtualRead(self);
    return self.length();
  }
  /**
   * Returns the first clear index at or after fromIndex; a clear bit always exists, so the result
   * is never -1.
   */
  public static int bitset$nextClearBit(BitSet self, int fromIndex) {
    Runtime.recordVirtualRead(self);
    return self.nextClearBit(fromIndex);
  }
  /**
   * Returns the first set index at or after fromIndex, or -1 when none.
   */
  public static int bitset$nextSetBit(BitSet self, int fromIndex) {
    Runtime.recordVirtualRead(self);
    return self.nextSetBit(fromIndex);
  }
  /**
   * self is written and set is read; {0} or {2} gives {0, 2}.
   */
  public static void bitset$or(BitSet self, BitSet set) {
    Runtime.recordVirtualWrite(self);
    Runtime.recordVirtualRead(set);
    self.or(set);
  }
  /**
   * Returns the nearest clear index at or below fromIndex, or -1; fromIndex of -1 returns -1.
   */
  public static int bitset$previousClearBit(BitSet self, int fromIndex) {
    Runtime.recordVirtualRead(self);
    return self.previousClearBit(fromIndex);
  }
  /**
   * Returns the nearest set index at or below fromIndex, or -1 when none.
   */
  public static int bitset$previousSetBit(BitSet self, int fromIndex) {
    Runtime.recordVirtualRead(self);
    return self.previousSetBit(fromIndex);
  }
  /**
   * Sets one bit, growing storage when needed.
   */
  public static void bitset$set(BitSet self, int bitIndex) {
    Runtime.recordVirtualWrite(self);
    self.set(bitIndex);
  }
  /**
   * Sets or clears one bit depending on value.
   */
  public static void bitset$set(BitSet self, int bitIndex, boolean value) {
    Runtime.recordVirtualWrite(self);
    self.set(bitIndex, value);
  }
  /**
   * Sets every bit in [fromIndex, toIndex).
   */
  public static void bitset$set(BitSet self, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(self);
    self.set(fromIndex, toIndex);
  }
  /**
   * Sets or clears every bit in [fromIndex, toIndex) depending on value.
   */
  public static void bitset$set(BitSet self, int fromIndex, int toIndex, boolean value) {
    Runtime.recordVirtualWrite(self);
    self.set(fromIndex, toIndex, value);
  }
  /**
   * Returns bits of storage in use, a multiple of 64, so a new empty BitSet reports 64.
   */
  public static int bitset$size(BitSet self) {
    Runtime.recordVirtualRead(self);
    return self.size();
  }
  /**
   * The read is reported when the stream is created; it yields set indices in ascending order.
   */
  public static IntStream bitset$stream(BitSet self) {
    Runtime.recordVirtualRead(self);
    return self.stream();
  }
  /**
   * Little-endian bytes: {0, 9} gives two bytes with values 1 and 2.
   */
  public static byte[] bitset$toByteArray(BitSet self) {
    Runtime.recordVirtualRead(self);
    return self.toByteArray();
  }
  /**
   * Little-endian longs: {0, 9} gives one long with value 513.
   */
  public static long[] bitset$toLongArray(BitSet self) {
    Runtime.recordVirtualRead(self);
    return self.toLongArray();
  }
  /**
   * Lists set indices, for example "{0, 9}".
   */
  public static String bitset$toString(BitSet self) {
    Runtime.recordVirtualRead(self);
    return self.toString();
  }
  /**
   * self is written and set is read; {0, 1} xor {0, 2} gives {1, 2}.
   */
  public static void bitset$xor(BitSet self, BitSet set) {
    Runtime.recordVirtualWrite(self);
    Runtime.recordVirtualRead(set);
    self.xor(set);
  }

  /**
   * a must be sorted; the result is the index of key or minus the insertion point minus one, so
   * [1, 3, 5] with key 4 gives -3. With duplicates, which equal index is found is not fixed.
   */
  public static int static$$java__util__Arrays$$binarySearch(byte[] a, byte key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, key);
  }
  /**
   * fromIndex above toIndex throws IllegalArgumentException; the returned index and insertion
   * point are positions in the whole array, not in the range.
   */
  public static int static$$java__util__Arrays$$binarySearch(
      byte[] a, int fromIndex, int toIndex, byte key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key);
  }
  /**
   * Same encoding as the byte form; a must be sorted.
   */
  public static int static$$java__util__Arrays$$binarySearch(char[] a, char key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, key);
  }
  /**
   * The range is [fromIndex, toIndex) and results are absolute indices.
   */
  public static int static$$java__util__Arrays$$binarySearch(
      char[] a, int fromIndex, int toIndex, char key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key);
  }
  /**
   * Uses the same ordering as Arrays.sort for doubles, with -0.0 before 0.0 and NaN last.
   */
  public static int static$$java__util__Arrays$$binarySearch(double[] a, double key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, key);
  }
  /**
   * Range form with absolute indices in the result.
   */
  public static int static$$java__util__Arrays$$binarySearch(
      double[] a, int fromIndex, int toIndex, double key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key);
  }
  /**
   * Float ordering places -0.0 before 0.0 and NaN last.
   */
  public static int static$$java__util__Arrays$$binarySearch(float[] a, float key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, key);
  }
  /**
   * Range form; fromIndex above toIndex throws IllegalArgumentException.
   */
  public static int static$$java__util__Arrays$$binarySearch(
      float[] a, int fromIndex, int toIndex, float key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key);
  }
  /**
   * [1, 3, 5] with key 5 gives 2, with key 0 gives -1.
   */
  public static int static$$java__util__Arrays$$binarySearch(int[] a, int key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, key);
  }
  /**
   * Range form; indices outside the array throw ArrayIndexOutOfBoundsException.
   */
  public static int static$$java__util__Arrays$$binarySearch(
      int[] a, int fromIndex, int toIndex, int key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key);
  }
  /**
   * Same encoding for long arrays.
   */
  public static int static$$java__util__Arrays$$binarySearch(long[] a, long key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, key);
  }
  /**
   * Range form with absolute result indices.
   */
  public static int static$$java__util__Arrays$$binarySearch(
      long[] a, int fromIndex, int toIndex, long key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key);
  }
  /**
   * Elements and key must be mutually Comparable, otherwise ClassCastException is thrown.
   */
  public static int static$$java__util__Arrays$$binarySearch(Object[] a, Object key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, key);
  }
  /**
   * Range form for Comparable elements.
   */
  public static int static$$java__util__Arrays$$binarySearch(
      Object[] a, int fromIndex, int toIndex, Object key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key);
  }
  /**
   * Same encoding for short arrays.
   */
  public static int static$$java__util__Arrays$$binarySearch(short[] a, short key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, key);
  }
  /**
   * Range form with absolute result indices.
   */
  public static int static$$java__util__Arrays$$binarySearch(
      short[] a, int fromIndex, int toIndex, short key) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key);
  }
  /**
   * a must be sorted by c; a null c uses natural ordering.
   */
  public static <T> int static$$java__util__Arrays$$binarySearch(
      T[] a, T key, Comparator<T> c) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, key, c);
  }
  /**
   * Range form ordered by c.
   */
  public static <T> int static$$java__util__Arrays$$binarySearch(
      T[] a, int fromIndex, int toIndex, T key, Comparator<T> c) {
    Runtime.recordVirtualRead(a);
    return java.util.Arrays.binarySearch(a, fromIndex, toIndex, key, c);
  }
  /**
   * The new array is padded with false or truncated; [true] with newLength 3 gives [true, false,
   * false]. A negative newLength throws NegativeArraySizeException, and the copy is not aliased.
   */
  public static <T> boolean[] static$$java__util__Arrays$$copyOf(
      boolean[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  /**
   * Pads with 0 when newLength exceeds the original length.
   */
  public static byte[] static$$java__util__Arrays$$copyOf(
      byte[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  /**
   * Pads with chars of value 0 when growing.
   */
  public static char[] static$$java__util__Arrays$$copyOf(
      char[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  /**
   * Pads with 0.0 when growing.
   */
  public static double[] static$$java__util__Arrays$$copyOf(
      double[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  /**
   * Pads with 0.0f when growing.
   */
  public static float[] static$$java__util__Arrays$$copyOf(
      float[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  /**
   * [1, 2, 3] with newLength 2 gives [1, 2]; growing pads with 0.
   */
  public static int[] static$$java__util__Arrays$$copyOf(
      int[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  /**
   * Pads with 0L when growing.
   */
  public static long[] static$$java__util__Arrays$$copyOf(
      long[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  /**
   * Pads with 0 when growing.
   */
  public static short[] static$$java__util__Arrays$$copyOf(
      short[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  /**
   * Pads with null; the copy has the same component type as original.
   */
  public static <T> T[] static$$java__util__Arrays$$copyOf(
      T[] original, int newLength) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength);
  }
  /**
   * The copy has newType's component type; an element that cannot be stored there throws
   * ArrayStoreException.
   */
  public static <T, U> T[] static$$java__util__Arrays$$copyOf(
      U[] original, int newLength, Class<? extends T[]> newType) {
    Runtime.recordVirtualRead(original);
    return java.util.Arrays.copyOf(original, newLength, newType);
  }

  /**
   * to may exceed the original length and the excess is padded, so [1, 2, 3] from 1 to 5 gives [2,
   * 3, 0, 0]. from above to throws IllegalArgumentException.
   */
  public static byte[] static$$java__util__Arrays$$copyOfRange(byte[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to);
  }

  /**
   * Padding uses chars of value 0; from outside [0, length] throws ArrayIndexOutOfBoundsException.
   */
  public static char[] static$$java__util__Arrays$$copyOfRange(char[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to);
  }

  /**
   * Padding uses 0.0.
   */
  public static double[] static$$java__util__Arrays$$copyOfRange(
      double[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to);
  }

  /**
   * Padding uses 0.0f.
   */
  public static float[] static$$java__util__Arrays$$copyOfRange(
      float[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to);
  }

  /**
   * [5, 6, 7] from 0 to 2 gives [5, 6].
   */
  public static int[] static$$java__util__Arrays$$copyOfRange(int[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to);
  }

  /**
   * Padding uses 0L.
   */
  public static long[] static$$java__util__Arrays$$copyOfRange(long[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to);
  }

  /**
   * Padding uses 0.
   */
  public static short[] static$$java__util__Arrays$$copyOfRange(
      short[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to);
  }

  /**
   * Padding uses null; the copy keeps original's component type.
   */
  public static <T> T[] static$$java__util__Arrays$$copyOfRange(T[] original, int from, int to) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to);
  }

  /**
   * The copy has newType's component type.
   */
  public static <T, U> T[] static$$java__util__Arrays$$copyOfRange(
      U[] original, int from, int to, Class<? extends T[]> newType) {
    Runtime.recordVirtualRead(original);
    return Arrays.copyOfRange(original, from, to, newType);
  }

  /**
   * Nested arrays are compared element by element at every depth, but only the two top-level
   * arrays are reported.
   */
  public static boolean static$$java__util__Arrays$$deepEquals(Object[] a1, Object[] a2) {
    Runtime.recordVirtualRead(a1);
    Runtime.recordVirtualRead(a2);
    return Arrays.deepEquals(a1, a2);
  }

  /**
   * Hashes nested arrays by content; only the top-level array is reported.
   */
  public static int static$$java__util__Arrays$$deepHashCode(Object[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.deepHashCode(a);
  }

  /**
   * A self-containing array prints as "[...]" at the point of recursion instead of looping.
   */
  public static String static$$java__util__Arrays$$deepToString(Object[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.deepToString(a);
  }

  /**
   * Both arrays are read; two nulls are equal, and arrays of different length are not.
   */
  public static boolean static$$java__util__Arrays$$equals(boolean[] a, boolean[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  /**
   * Equal when both are null or have the same length and elements.
   */
  public static boolean static$$java__util__Arrays$$equals(byte[] a, byte[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  /**
   * Element-by-element comparison of chars.
   */
  public static boolean static$$java__util__Arrays$$equals(char[] a, char[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  /**
   * Doubles compare as Double.equals does, so NaN equals NaN but 0.0 differs from -0.0.
   */
  public static boolean static$$java__util__Arrays$$equals(double[] a, double[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  /**
   * Floats compare as Float.equals does, so NaN equals NaN.
   */
  public static boolean static$$java__util__Arrays$$equals(float[] a, float[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  /**
   * Element-by-element comparison of ints.
   */
  public static boolean static$$java__util__Arrays$$equals(int[] a, int[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  /**
   * Element-by-element comparison of longs.
   */
  public static boolean static$$java__util__Arrays$$equals(long[] a, long[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  /**
   * Elements are compared with equals, and null elements match each other.
   */
  public static boolean static$$java__util__Arrays$$equals(Object[] a, Object[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  /**
   * Element-by-element comparison of shorts.
   */
  public static boolean static$$java__util__Arrays$$equals(short[] a, short[] a2) {
    Runtime.recordVirtualRead(a);
    Runtime.recordVirtualRead(a2);
    return Arrays.equals(a, a2);
  }

  /**
   * Every slot is overwritten with val.
   */
  public static void static$$java__util__Arrays$$fill(boolean[] a, boolean val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  /**
   * Fills [fromIndex, toIndex); fromIndex above toIndex throws IllegalArgumentException.
   */
  public static void static$$java__util__Arrays$$fill(
      boolean[] a, int fromIndex, int toIndex, boolean val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  /**
   * Every slot becomes val.
   */
  public static void static$$java__util__Arrays$$fill(byte[] a, byte val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  /**
   * Fills [fromIndex, toIndex) only.
   */
  public static void static$$java__util__Arrays$$fill(byte[] a, int fromIndex, int toIndex, byte val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  /**
   * Every slot becomes val.
   */
  public static void static$$java__util__Arrays$$fill(char[] a, char val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  /**
   * Fills [fromIndex, toIndex) only.
   */
  public static void static$$java__util__Arrays$$fill(char[] a, int fromIndex, int toIndex, char val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  /**
   * Every slot becomes val.
   */
  public static void static$$java__util__Arrays$$fill(double[] a, double val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  /**
   * Fills [fromIndex, toIndex) only.
   */
  public static void static$$java__util__Arrays$$fill(
      double[] a, int fromIndex, int toIndex, double val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  /**
   * Every slot becomes val.
   */
  public static void static$$java__util__Arrays$$fill(float[] a, float val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  /**
   * Fills [fromIndex, toIndex) only.
   */
  public static void static$$java__util__Arrays$$fill(float[] a, int fromIndex, int toIndex, float val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  /**
   * [0, 0, 0] with val 7 becomes [7, 7, 7].
   */
  public static void static$$java__util__Arrays$$fill(int[] a, int val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  /**
   * [0, 0, 0, 0] filled from 1 to 3 with 9 becomes [0, 9, 9, 0].
   */
  public static void static$$java__util__Arrays$$fill(int[] a, int fromIndex, int toIndex, int val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  /**
   * Every slot becomes val.
   */
  public static void static$$java__util__Arrays$$fill(long[] a, long val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  /**
   * Fills [fromIndex, toIndex) only.
   */
  public static void static$$java__util__Arrays$$fill(long[] a, int fromIndex, int toIndex, long val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  /**
   * Every slot gets the same val reference; a val of the wrong type throws ArrayStoreException.
   */
  public static void static$$java__util__Arrays$$fill(Object[] a, Object val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  /**
   * Fills [fromIndex, toIndex) with the same reference.
   */
  public static void static$$java__util__Arrays$$fill(
      Object[] a, int fromIndex, int toIndex, Object val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  /**
   * Every slot becomes val.
   */
  public static void static$$java__util__Arrays$$fill(short[] a, short val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, val);
  }

  /**
   * Fills [fromIndex, toIndex) only.
   */
  public static void static$$java__util__Arrays$$fill(short[] a, int fromIndex, int toIndex, short val) {
    Runtime.recordVirtualWrite(a);
    Arrays.fill(a, fromIndex, toIndex, val);
  }

  /**
   * A null array hashes to 0.
   */
  public static int static$$java__util__Arrays$$hashCode(boolean[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  /**
   * Content-based hash; a null array gives 0.
   */
  public static int static$$java__util__Arrays$$hashCode(byte[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  /**
   * Content-based hash; a null array gives 0.
   */
  public static int static$$java__util__Arrays$$hashCode(char[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  /**
   * Content-based hash of the doubles.
   */
  public static int static$$java__util__Arrays$$hashCode(double[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  /**
   * Content-based hash of the floats.
   */
  public static int static$$java__util__Arrays$$hashCode(float[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  /**
   * Content-based hash; equal contents give equal hashes.
   */
  public static int static$$java__util__Arrays$$hashCode(int[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  /**
   * Content-based hash of the longs.
   */
  public static int static$$java__util__Arrays$$hashCode(long[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  /**
   * Uses each element's hashCode but does not descend into nested arrays.
   */
  public static int static$$java__util__Arrays$$hashCode(Object[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  /**
   * Content-based hash of the shorts.
   */
  public static int static$$java__util__Arrays$$hashCode(short[] a) {
    Runtime.recordVirtualRead(a);
    return Arrays.hashCode(a);
  }

  /**
   * Replaces each element with the running combination; with addition [1, 2, 3, 4] becomes [1, 3,
   * 6, 10]. op should be associative.
   */
  public static void static$$java__util__Arrays$$parallelPrefix(
      double[] array, DoubleBinaryOperator op) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelPrefix(array, op);
  }

  /**
   * Only [fromIndex, toIndex) is accumulated; other elements keep their values.
   */
  public static void static$$java__util__Arrays$$parallelPrefix(
      double[] array, int fromIndex, int toIndex, DoubleBinaryOperator op) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelPrefix(array, fromIndex, toIndex, op);
  }

  /**
   * With addition, [1, 2, 3, 4] becomes [1, 3, 6, 10].
   */
  public static void static$$java__util__Arrays$$parallelPrefix(int[] array, IntBinaryOperator op) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelPrefix(array, op);
  }

  /**
   * Accumulates only within [fromIndex, toIndex).
   */
  public static void static$$java__util__Arrays$$parallelPrefix(
      int[] array, int fromIndex, int toIndex, IntBinaryOperator op) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelPrefix(array, fromIndex, toIndex, op);
  }

  /**
   * In-place running combination of the longs.
   */
  public static void static$$java__util__Arrays$$parallelPrefix(
      long[] array, LongBinaryOperator op) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelPrefix(array, op);
  }

  /**
   * Accumulates only within [fromIndex, toIndex).
   */
  public static void static$$java__util__Arrays$$parallelPrefix(
      long[] array, int fromIndex, int toIndex, LongBinaryOperator op) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelPrefix(array, fromIndex, toIndex, op);
  }

  /**
   * In-place running combination of references using op.
   */
  public static <T> void static$$java__util__Arrays$$parallelPrefix(
      T[] array, BinaryOperator<T> op) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelPrefix(array, op);
  }

  /**
   * Accumulates only within [fromIndex, toIndex).
   */
  public static <T> void static$$java__util__Arrays$$parallelPrefix(
      T[] array, int fromIndex, int toIndex, BinaryOperator<T> op) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelPrefix(array, fromIndex, toIndex, op);
  }

  /**
   * Each element becomes generator applied to its index, possibly on several threads.
   */
  public static void static$$java__util__Arrays$$parallelSetAll(
      double[] array, IntToDoubleFunction generator) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelSetAll(array, generator);
  }

  /**
   * i -> i * i on a length-4 array gives [0, 1, 4, 9].
   */
  public static void static$$java__util__Arrays$$parallelSetAll(int[] array, IntUnaryOperator generator) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelSetAll(array, generator);
  }

  /**
   * Each element becomes generator applied to its index.
   */
  public static void static$$java__util__Arrays$$parallelSetAll(
      long[] array, IntToLongFunction generator) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelSetAll(array, generator);
  }

  /**
   * Each slot receives the object generator returns for its index.
   */
  public static <T> void static$$java__util__Arrays$$parallelSetAll(
      T[] array, IntFunction<? extends T> generator) {
    Runtime.recordVirtualWrite(array);
    Arrays.parallelSetAll(array, generator);
  }

  /**
   * Sorts in place ascending.
   */
  public static void static$$java__util__Arrays$$parallelSort(byte[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a);
  }

  /**
   * Sorts chars in place by numeric value.
   */
  public static void static$$java__util__Arrays$$parallelSort(char[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a);
  }

  /**
   * Sorts in place with -0.0 before 0.0 and NaN last.
   */
  public static void static$$java__util__Arrays$$parallelSort(double[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a);
  }

  /**
   * Sorts in place with NaN last.
   */
  public static void static$$java__util__Arrays$$parallelSort(float[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a);
  }

  /**
   * Sorts in place ascending.
   */
  public static void static$$java__util__Arrays$$parallelSort(int[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a);
  }

  /**
   * Sorts in place ascending.
   */
  public static void static$$java__util__Arrays$$parallelSort(long[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a);
  }

  /**
   * Sorts in place ascending.
   */
  public static void static$$java__util__Arrays$$parallelSort(short[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a);
  }

  /**
   * Elements must be mutually Comparable; equal elements keep their relative order.
   */
  public static <T extends Comparable<T>> void static$$java__util__Arrays$$parallelSort(T[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a);
  }

  /**
   * Orders by cmp; a null cmp uses natural ordering.
   */
  public static <T> void static$$java__util__Arrays$$parallelSort(T[] a, Comparator<T> cmp) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, cmp);
  }

  /**
   * Sorts [fromIndex, toIndex) only; fromIndex above toIndex throws IllegalArgumentException.
   */
  public static void static$$java__util__Arrays$$parallelSort(byte[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex);
  }

  /**
   * Sorts only the given range.
   */
  public static void static$$java__util__Arrays$$parallelSort(char[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex);
  }

  /**
   * Sorts only the given range, with NaN last.
   */
  public static void static$$java__util__Arrays$$parallelSort(
      double[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex);
  }

  /**
   * Sorts only the given range.
   */
  public static void static$$java__util__Arrays$$parallelSort(float[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex);
  }

  /**
   * [5, 3, 1, 2] sorted from 1 to 3 becomes [5, 1, 3, 2].
   */
  public static void static$$java__util__Arrays$$parallelSort(int[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex);
  }

  /**
   * Sorts only the given range.
   */
  public static void static$$java__util__Arrays$$parallelSort(long[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex);
  }

  /**
   * Sorts only the given range.
   */
  public static void static$$java__util__Arrays$$parallelSort(short[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex);
  }

  /**
   * Sorts [fromIndex, toIndex) of Comparable elements stably.
   */
  public static <T extends Comparable<T>> void static$$java__util__Arrays$$parallelSort(
      T[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex);
  }

  /**
   * Sorts [fromIndex, toIndex) by cmp.
   */
  public static <T> void static$$java__util__Arrays$$parallelSort(
      T[] a, int fromIndex, int toIndex, Comparator<T> cmp) {
    Runtime.recordVirtualWrite(a);
    Arrays.parallelSort(a, fromIndex, toIndex, cmp);
  }

  /**
   * Each element becomes generator applied to its index, on the calling thread.
   */
  public static void static$$java__util__Arrays$$setAll(double[] array, IntToDoubleFunction generator) {
    Runtime.recordVirtualWrite(array);
    Arrays.setAll(array, generator);
  }

  /**
   * i -> i + 1 on length 3 gives [1, 2, 3].
   */
  public static void static$$java__util__Arrays$$setAll(int[] array, IntUnaryOperator generator) {
    Runtime.recordVirtualWrite(array);
    Arrays.setAll(array, generator);
  }

  /**
   * Each element becomes generator applied to its index.
   */
  public static void static$$java__util__Arrays$$setAll(long[] array, IntToLongFunction generator) {
    Runtime.recordVirtualWrite(array);
    Arrays.setAll(array, generator);
  }

  /**
   * Each slot receives generator's result for its index.
   */
  public static <T> void static$$java__util__Arrays$$setAll(
      T[] array, IntFunction<? extends T> generator) {
    Runtime.recordVirtualWrite(array);
    Arrays.setAll(array, generator);
  }

  /**
   * Sorts in place ascending.
   */
  public static void static$$java__util__Arrays$$sort(byte[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a);
  }

  /**
   * Sorts chars in place by numeric value.
   */
  public static void static$$java__util__Arrays$$sort(char[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a);
  }

  /**
   * -0.0 sorts before 0.0 and NaN sorts last.
   */
  public static void static$$java__util__Arrays$$sort(double[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a);
  }

  /**
   * NaN sorts last.
   */
  public static void static$$java__util__Arrays$$sort(float[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a);
  }

  /**
   * [3, 1, 2] becomes [1, 2, 3].
   */
  public static void static$$java__util__Arrays$$sort(int[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a);
  }

  /**
   * Sorts in place ascending.
   */
  public static void static$$java__util__Arrays$$sort(long[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a);
  }

  /**
   * Sorts in place ascending.
   */
  public static void static$$java__util__Arrays$$sort(short[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a);
  }

  /**
   * Stable for equal elements; elements that are not mutually Comparable throw ClassCastException.
   */
  public static <T extends Object & Comparable<T>> void static$$java__util__Arrays$$sort(T[] a) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a);
  }

  /**
   * Stable sort by cmp; a null cmp uses natural ordering.
   */
  public static <T> void static$$java__util__Arrays$$sort(T[] a, Comparator<T> cmp) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, cmp);
  }

  /**
   * Sorts [fromIndex, toIndex) only.
   */
  public static void static$$java__util__Arrays$$sort(byte[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex);
  }

  /**
   * Sorts only the given range.
   */
  public static void static$$java__util__Arrays$$sort(char[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex);
  }

  /**
   * Sorts only the given range, NaN last.
   */
  public static void static$$java__util__Arrays$$sort(double[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex);
  }

  /**
   * Sorts only the given range.
   */
  public static void static$$java__util__Arrays$$sort(float[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex);
  }

  /**
   * Sorts only the given range; other elements stay in place.
   */
  public static void static$$java__util__Arrays$$sort(int[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex);
  }

  /**
   * Sorts only the given range.
   */
  public static void static$$java__util__Arrays$$sort(long[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex);
  }

  /**
   * Sorts only the given range.
   */
  public static void static$$java__util__Arrays$$sort(short[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex);
  }

  /**
   * Stable sort of [fromIndex, toIndex) by natural ordering.
   */
  public static <T extends Object & Comparable<T>> void static$$java__util__Arrays$$sort(
      T[] a, int fromIndex, int toIndex) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex);
  }

  /**
   * Stable sort of [fromIndex, toIndex) by cmp.
   */
  public static <T> void static$$java__util__Arrays$$sort(
      T[] a, int fromIndex, int toIndex, Comparator<T> cmp) {
    Runtime.recordVirtualWrite(a);
    Arrays.sort(a, fromIndex, toIndex, cmp);
  }

  /**
   * The read is reported when the spliterator is made; its elements are read later as it is
   * traversed.
   */
  public static Spliterator.OfDouble static$$java__util__Arrays$$spliterator(double[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.spliterator(array);
  }

  /**
   * Covers [startInclusive, endExclusive); bad bounds throw ArrayIndexOutOfBoundsException.
   */
  public static Spliterator.OfDouble static$$java__util__Arrays$$spliterator(
      double[] array, int startInclusive, int endExclusive) {
    Runtime.recordVirtualRead(array);
    return Arrays.spliterator(array, startInclusive, endExclusive);
  }

  /**
   * The read is reported at creation, not during traversal.
   */
  public static Spliterator.OfInt static$$java__util__Arrays$$spliterator(int[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.spliterator(array);
  }

  /**
   * Covers [startInclusive, endExclusive) of the array.
   */
  public static Spliterator.OfInt static$$java__util__Arrays$$spliterator(
      int[] array, int startInclusive, int endExclusive) {
    Runtime.recordVirtualRead(array);
    return Arrays.spliterator(array, startInclusive, endExclusive);
  }

  /**
   * The read is reported at creation, not during traversal.
   */
  public static Spliterator.OfLong static$$java__util__Arrays$$spliterator(long[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.spliterator(array);
  }

  /**
   * Covers [startInclusive, endExclusive) of the array.
   */
  public static Spliterator.OfLong static$$java__util__Arrays$$spliterator(
      long[] array, int startInclusive, int endExclusive) {
    Runtime.recordVirtualRead(array);
    return Arrays.spliterator(array, startInclusive, endExclusive);
  }

  /**
   * The read is reported at creation for the whole array.
   */
  public static <T> Spliterator<T> static$$java__util__Arrays$$spliterator(T[] array) {
    Runtime.recordVirtualRead(array);
    return Arrays.spliterator(array);
  }

  /**
   * Covers [startInclusive, endExclusive) of the array.
   */
  public static <T> Spliterator<T> static$$java__util__Arrays$$spliterator(
      T[] array, int startInclusive, int endExclusive) {
    Runtime.recordVirtualRead(array);
    return Arrays.spliterator(array, startInclusive, endExclusive);
  }

  /**
   * Wrapper for JDK code that uses DoubleStream Arrays.stream(double[]).
   *
   * <p><strong>Should not be considered part of API; can be changed and/or deleted
   * without warning.</strong></p>
   * <p>This method is called by modified bytecode.</p>
   */
  @SuppressWarnings("unused")
  public static DoubleStream static$$java__util__Arrays$$stream(double[] array) {
    // The read is reported when the stream is built; the array's elements are read only when a
    // terminal operation runs later.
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
    // Covers [fromIndex, toIndex); bad bounds throw ArrayIndexOutOfBoundsException before any
    // stream exists, after the read is reported.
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
    // The stream reads the live array lazily, so changes made before the terminal operation are
    // seen.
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
    // Streams only [fromIndex, toIndex) of the array.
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
    // The read is reported once at stream creation.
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
    // Streams only [fromIndex, toIndex) of the array.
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
    // The stream reads element references lazily from the array.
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
    // Streams only [fromIndex, toIndex) of the array.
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
    // A null array gives the text "null"; otherwise text such as "[true, false]".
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
    // Prints signed values, so a byte holding 255 prints as -1.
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
    // Prints the characters separated by commas, for example "[a, b]".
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
    // Prints each value with Double.toString.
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
    // Prints each value with Float.toString.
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
    // [1, 2] gives "[1, 2]"; an empty array gives "[]".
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
    // Prints each long in decimal.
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
    // Calls String.valueOf on each element but does not descend into nested arrays.
    Runtime.recordVirtualRead(array);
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
    // Prints each short in decimal.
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
    // Only the target collection is reported; the elements array is not. Returns true when at
    // least one add changed the collection.
    Runtime.recordVirtualWrite(collection);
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
    // The LIFO view maps add to push and remove to pop on the deque, so it is aliased to the
    // deque.
    Runtime.recordVirtualRead(deque);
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
    // list must be sorted ascending; the result uses the same encoding as Arrays.binarySearch, so
    // [1, 3, 5] with key 4 gives -3.
    Runtime.recordVirtualRead(list);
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
    // list must be sorted by comparator; a null comparator uses natural ordering.
    Runtime.recordVirtualRead(list);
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
    // The checked view passes reads and writes to collection but throws ClassCastException when an
    // element of the wrong type is added; it is aliased to collection.
    Runtime.recordVirtualRead(collection);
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
    // The checked list view is backed by list and aliased to it.
    Runtime.recordVirtualRead(list);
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
    // Puts with a wrong key or value type throw ClassCastException; the view is aliased to map.
    Runtime.recordVirtualRead(map);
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
    // The checked navigable view is backed by map and aliased to it.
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
    // The checked navigable set view is backed by set and aliased to it.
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
    // The checked queue view is backed by queue and aliased to it.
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
    // The checked set view is backed by set and aliased to it.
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
    // The checked sorted view is backed by map and aliased to it.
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
    // The checked sorted set view is backed by set and aliased to it.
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
    // source is reported as read before target as written. target must be at least as long as
    // source, or IndexOutOfBoundsException is thrown: target [x, y, z] with source [a, b] becomes
    // [a, b, z].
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
    // Both collections are read; the result is true when they share no equal element, and true for
    // two empty collections.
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
    // The Enumeration walks the live collection and is returned without an alias.
    Runtime.recordVirtualRead(collection);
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
    // Every element of list becomes value; the size is unchanged.
    Runtime.recordVirtualWrite(list);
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
    // Counts elements equal to value; a null value counts null elements.
    Runtime.recordVirtualRead(collection);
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
    // Returns the first start index of target inside source, or -1; [a, b, c, b, c] with [b, c]
    // gives 1, and an empty target gives 0.
    Runtime.recordVirtualRead(source);
    Runtime.recordVirtualRead(target);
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
    // Returns the last start index; [a, b, c, b, c] with [b, c] gives 3, and an empty target gives
    // the size of source.
    Runtime.recordVirtualRead(source);
    Runtime.recordVirtualRead(target);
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
    // An empty collection throws NoSuchElementException.
    Runtime.recordVirtualRead(collection);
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
    // A null comparator uses natural ordering; an empty collection throws.
    Runtime.recordVirtualRead(collection);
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
    // An empty collection throws NoSuchElementException.
    Runtime.recordVirtualRead(collection);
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
    // A null comparator uses natural ordering.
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
    // map must be empty, or IllegalArgumentException is thrown; the resulting set is backed by map
    // and aliased to it.
    Runtime.recordVirtualRead(map);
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
    // Replaces every element equal to oldValue and returns whether any was replaced.
    Runtime.recordVirtualWrite(list);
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
    // Reverses in place, so [a, b, c] becomes [c, b, a].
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
    // Each element moves distance places forward with wraparound: [a, b, c, d] with 1 gives [d, a,
    // b, c], and with -1 gives [b, c, d, a].
    Runtime.recordVirtualWrite(list);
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
    // Uses an internal source of randomness, so the order differs between runs.
    Runtime.recordVirtualWrite(list);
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
    // A Random with a fixed seed gives the same permutation for the same list size.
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
    // Stable sort by natural ordering.
    Runtime.recordVirtualWrite(list);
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
    // Stable sort by comparator; a null comparator uses natural ordering.
    Runtime.recordVirtualWrite(list);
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
    // Swapping an index with itself leaves the list unchanged but is still reported as a write.
    Runtime.recordVirtualWrite(list);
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
    // The synchronized view forwards every call to collection and is aliased to it.
    Runtime.recordVirtualRead(collection);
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
    // The synchronized list view is backed by list and aliased to it.
    Runtime.recordVirtualRead(list);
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
    // The synchronized map view is backed by map and aliased to it.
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
    // The synchronized navigable view is backed by map and aliased to it.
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
    // The synchronized navigable set view is backed by set and aliased to it.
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
    // The synchronized sorted set view is backed by set and aliased to it.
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
    // The synchronized set view is backed by set and aliased to it.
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
    // The synchronized sorted map view is backed by map and aliased to it.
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
    // The returned view reflects later changes to collection but rejects changes through itself;
    // only a read is reported for this call.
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
    // The unmodifiable view rejects changes with UnsupportedOperationException.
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
    // The unmodifiable view rejects puts and removes.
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
    // The unmodifiable navigable view rejects changes.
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
    // The unmodifiable set view rejects changes.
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
    // The unmodifiable set view rejects adds and removes.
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
    // The unmodifiable sorted view rejects changes.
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
    // Returns a new array; every four input bytes give up to three output bytes, and invalid
    // Base64 input throws IllegalArgumentException.
    Runtime.recordVirtualRead(src);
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
    // dst must hold the whole decoded output, otherwise IllegalArgumentException is thrown;
    // returns the count of bytes written.
    Runtime.recordVirtualRead(src);
    Runtime.recordVirtualWrite(dst);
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
    // Decodes from position to limit and moves the position to the limit, yet buffer is reported
    // only as read.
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
    // Nothing is reported; the returned stream decodes lazily as it is read.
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
    // Nothing is reported for the String source.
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
    // Output length is four per three input bytes rounded up with padding, so five bytes give
    // eight.
    Runtime.recordVirtualRead(src);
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
    // dst too small for the encoded output throws IllegalArgumentException; returns the count of
    // bytes written.
    Runtime.recordVirtualRead(src);
    Runtime.recordVirtualWrite(dst);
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
    // Encodes from position to limit, moving the position to the limit.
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
    // Five input bytes give an eight-character String with padding.
    Runtime.recordVirtualRead(src);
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
    // Nothing is reported; the new encoder omits padding, so five bytes encode to seven
    // characters.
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
    // Nothing is reported; the returned stream encodes as it is written.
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
    // The text reflects a weakly consistent traversal of the deque.
    Runtime.recordVirtualRead(deque);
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
    // Returns a new set with the same elements and comparator.
    Runtime.recordVirtualRead(set);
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
    // The head view is backed by the skip-list set and aliased to it.
    Runtime.recordVirtualRead(set);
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
    // The view covers [fromElement, toElement) and is aliased to set.
    Runtime.recordVirtualRead(set);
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
    // The view holds elements at or above fromElement and is aliased to set.
    Runtime.recordVirtualRead(set);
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
    // The clone copies the element array once; later changes to either list are independent.
    Runtime.recordVirtualRead(list);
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
    // Searches forward from index.
    Runtime.recordVirtualRead(list);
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
    // Searches backwards from index; an index at or past size throws IndexOutOfBoundsException.
    Runtime.recordVirtualRead(list);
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
    // Counted as a write even when element is already present and nothing is added.
    Runtime.recordVirtualWrite(list);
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
    // Returns how many elements were added, adding each distinct element once: [a] with [a, b, b]
    // adds 1 and becomes [a, b].
    Runtime.recordVirtualWrite(list);
    Runtime.recordVirtualRead(collection);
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
    // Prints a snapshot of the list at the moment of the call.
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
    // Tests values, like containsValue; a null value throws NullPointerException.
    Runtime.recordVirtualRead(map);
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
    // The Enumeration is weakly consistent and returned without an alias.
    Runtime.recordVirtualRead(map);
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
    // The Enumeration of values is returned without an alias.
    Runtime.recordVirtualRead(map);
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
    // Returns a long count, which may be an estimate while other threads change the map.
    Runtime.recordVirtualRead(map);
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
    // The key set view is backed by map and aliased to it.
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
    // Adding a key through this view maps it to mappedValue; a null mappedValue throws
    // NullPointerException.
    Runtime.recordVirtualRead(map);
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
    // parallelismThreshold of Long.MAX_VALUE runs sequentially and 1 allows the most parallelism.
    Runtime.recordVirtualRead(map);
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
    // Mappings for which transformer returns null are skipped before action.
    Runtime.recordVirtualRead(map);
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
    // Returns the first non-null search result, or null; which match wins is not fixed when
    // several exist.
    Runtime.recordVirtualRead(map);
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
    // Returns null when no transformed value is non-null.
    Runtime.recordVirtualRead(map);
    return map.reduce(parallelismThreshold, transformer, reducer);
  }

    public static <K, V, U> double concurrenthashmap$reduceToDouble(
            ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToDoubleBiFunction<? super K, ? super V> transformer,
            double basis, DoubleBinaryOperator reducer) {
        // basis should be the identity of reducer, such as 0.0 for addition.
        Runtime.recordVirtualRead(map);
        return map.reduceToDouble(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V, U> long concurrenthashmap$reduceToLong(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToLongBiFunction<? super K, ? super V> transformer,
            long basis, LongBinaryOperator reducer) {
        // basis should be the identity of reducer, such as 0 for addition.
        Runtime.recordVirtualRead(map);
        return map.reduceToLong(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V, U> int concurrenthashmap$reduceToInt(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToIntBiFunction<? super K, ? super V> transformer,
            int basis, IntBinaryOperator reducer) {
        // basis should be the identity of reducer.
        Runtime.recordVirtualRead(map);
        return map.reduceToInt(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V> void concurrenthashmap$forEachKey(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Consumer<? super K> action) {
        // One read stands for the whole key traversal.
        Runtime.recordVirtualRead(map);
        map.forEachKey(parallelismThreshold, action);
    }

    public static <K, V, U> void concurrenthashmap$forEachKey(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<? super K, ? extends U> transformer,
            Consumer<? super U> action) {
        // Keys whose transformed value is null are skipped.
        Runtime.recordVirtualRead(map);
        map.forEachKey(parallelismThreshold, transformer, action);
    }

    public static <K, V, U> U concurrenthashmap$searchKeys(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<? super K, ? extends U> searchFunction) {
        // Returns the first non-null result over the keys, or null.
        Runtime.recordVirtualRead(map);
        return map.searchKeys(parallelismThreshold, searchFunction);
    }

    public static <K, V> K concurrenthashmap$reduceKeys(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, BiFunction<? super K, ? super K, ? extends K> reducer) {
        // Returns null for an empty map.
        Runtime.recordVirtualRead(map);
        return map.reduceKeys(parallelismThreshold, reducer);
    }

    public static <K, V, U> U concurrenthashmap$reduceKeys(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<? super K, ? extends U> transformer,
            BiFunction<? super U, ? super U, ? extends U> reducer) {
        // Returns null when every transformed key is null.
        Runtime.recordVirtualRead(map);
        return map.reduceKeys(parallelismThreshold, transformer, reducer);
    }

    public static <K, V, U> double concurrenthashmap$reduceKeysToDouble(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToDoubleFunction<? super K> transformer, double basis,
            DoubleBinaryOperator reducer) {
        // basis should be the identity of reducer.
        Runtime.recordVirtualRead(map);
        return map.reduceKeysToDouble(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V, U> long concurrenthashmap$reduceKeysToLong(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToLongFunction<? super K> transformer, long basis,
            LongBinaryOperator reducer) {
        // basis should be the identity of reducer.
        Runtime.recordVirtualRead(map);
        return map.reduceKeysToLong(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V, U> int concurrenthashmap$reduceKeysToInt(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToIntFunction<? super K> transformer, int basis,
            IntBinaryOperator reducer) {
        // basis should be the identity of reducer.
        Runtime.recordVirtualRead(map);
        return map.reduceKeysToInt(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V> void concurrenthashmap$forEachValue(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Consumer<? super V> action) {
        // One read stands for the whole value traversal.
        Runtime.recordVirtualRead(map);
        map.forEachValue(parallelismThreshold, action);
    }

    public static <K, V, U> void concurrenthashmap$forEachValue(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<? super V, ? extends U> transformer,
            Consumer<? super U> action) {
        // Values whose transformed result is null are skipped.
        Runtime.recordVirtualRead(map);
        map.forEachValue(parallelismThreshold, transformer, action);
    }

    public static <K, V, U> U concurrenthashmap$searchValues(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<? super V, ? extends U> searchFunction) {
        // Returns the first non-null result over the values, or null.
        Runtime.recordVirtualRead(map);
        return map.searchValues(parallelismThreshold, searchFunction);
    }

    public static <K, V> V concurrenthashmap$reduceValues(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, BiFunction<? super V, ? super V, ? extends V> reducer) {
        // Returns null for an empty map.
        Runtime.recordVirtualRead(map);
        return map.reduceValues(parallelismThreshold, reducer);
    }

    public static <K, V, U> U concurrenthashmap$reduceValues(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<? super V, ? extends U> transformer,
            BiFunction<? super U, ? super U, ? extends U> reducer) {
        // Returns null when every transformed value is null.
        Runtime.recordVirtualRead(map);
        return map.reduceValues(parallelismThreshold, transformer, reducer);
    }

    public static <K, V, U> double concurrenthashmap$reduceValuesToDouble(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToDoubleFunction<? super V> transformer, double basis,
            DoubleBinaryOperator reducer) {
        // basis should be the identity of reducer.
        Runtime.recordVirtualRead(map);
        return map.reduceValuesToDouble(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V, U> long concurrenthashmap$reduceValuesToLong(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToLongFunction<? super V> transformer, long basis,
            LongBinaryOperator reducer) {
        // basis should be the identity of reducer.
        Runtime.recordVirtualRead(map);
        return map.reduceValuesToLong(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V, U> int concurrenthashmap$reduceValuesToInt(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToIntFunction<? super V> transformer, int basis,
            IntBinaryOperator reducer) {
        // basis should be the identity of reducer.
        Runtime.recordVirtualRead(map);
        return map.reduceValuesToInt(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V> void concurrenthashmap$forEachEntry(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Consumer<? super Map.Entry<K, V>> action) {
        // One read stands for the whole entry traversal.
        Runtime.recordVirtualRead(map);
        map.forEachEntry(parallelismThreshold, action);
    }

    public static <K, V, U> void concurrenthashmap$forEachEntry(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<Map.Entry<K, V>, ? extends U> transformer,
            Consumer<? super U> action) {
        // Entries whose transformed result is null are skipped.
        Runtime.recordVirtualRead(map);
        map.forEachEntry(parallelismThreshold, transformer, action);
    }

    public static <K, V, U> U concurrenthashmap$searchEntries(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<Map.Entry<K, V>, ? extends U> searchFunction) {
        Runtime.recordVirtualRead(map);
        // Returns the first non-null result over the entries, or null.
        return map.searchEntries(parallelismThreshold, searchFunction);
    }

    public static <K, V> Map.Entry<K, V> concurrenthashmap$reduceEntries(ConcurrentHashMap<K, V> map,
            long parallelismThreshold,
            BiFunction<Map.Entry<K, V>, Map.Entry<K, V>, ? extends Map.Entry<K, V>> reducer) {
        Runtime.recordVirtualRead(map);
        // The reduced entry is aliased to the map; an empty map yields null.
        return Runtime.recordVirtualAlias(map.reduceEntries(parallelismThreshold, reducer), map);
    }

    public static <K, V, U> U concurrenthashmap$reduceEntries(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, Function<Map.Entry<K, V>, ? extends U> transformer,
            BiFunction<? super U, ? super U, ? extends U> reducer) {
        Runtime.recordVirtualRead(map);
        // Returns null when every transformed entry is null.
        return map.reduceEntries(parallelismThreshold, transformer, reducer);
    }

    public static <K, V, U> double concurrenthashmap$reduceEntriesToDouble(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToDoubleFunction<Map.Entry<K, V>> transformer, double basis,
            DoubleBinaryOperator reducer) {
        Runtime.recordVirtualRead(map);
        // basis should be the identity of reducer.
        return map.reduceEntriesToDouble(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V, U> long concurrenthashmap$reduceEntriesToLong(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToLongFunction<Map.Entry<K, V>> transformer, long basis,
            LongBinaryOperator reducer) {
        Runtime.recordVirtualRead(map);
        // basis should be the identity of reducer.
        return map.reduceEntriesToLong(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V, U> int concurrenthashmap$reduceEntriesToInt(ConcurrentHashMap<K, V> map,
            long parallelismThreshold, ToIntFunction<Map.Entry<K, V>> transformer, int basis,
            IntBinaryOperator reducer) {
        Runtime.recordVirtualRead(map);
        // basis should be the identity of reducer.
        return map.reduceEntriesToInt(parallelismThreshold, transformer, basis, reducer);
    }

    public static <K, V> ConcurrentHashMap<K, V> keysetview$getMap(ConcurrentHashMap.KeySetView<K, V> view) {
        // Nothing is reported; the backing map is returned as is.
        return view.getMap();
    }

    public static <K, V> V keysetview$getMappedValue(ConcurrentHashMap.KeySetView<K, V> view) {
        // Returns the default value used for adds through the view, or null when it has none.
        Runtime.recordVirtualRead(view);
        return view.getMappedValue();
    }

    public static <K, V> String keysetview$toString(ConcurrentHashMap.KeySetView<K, V> view) {
        // Prints the keys of the backing map.
        Runtime.recordVirtualRead(view);
        return view.toString();
    }

    public static <K, V> ConcurrentNavigableMap<K, V> ConcurrentNavigableMap$descendingMap(ConcurrentNavigableMap<K, V> map) {
        // The reverse-order view shares storage with map and is aliased to it.
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.descendingMap(), map);
    }

    public static <K, V> ConcurrentNavigableMap<K, V> ConcurrentNavigableMap$headMap(ConcurrentNavigableMap<K, V> map, K toKey) {
        // Keys strictly below toKey; the view is aliased to map.
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.headMap(toKey), map);
    }

    public static <K, V> ConcurrentNavigableMap<K, V> ConcurrentNavigableMap$headMap(ConcurrentNavigableMap<K, V> map, K toKey, boolean inclusive) {
        // inclusive decides whether toKey itself belongs.
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.headMap(toKey, inclusive), map);
    }

    public static <K, V> NavigableSet<K> ConcurrentNavigableMap$keySet(ConcurrentNavigableMap<K, V> map) {
        // The key set is backed by map and aliased to it.
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.keySet(), map);
    }

    public static <K, V> NavigableSet<K> ConcurrentNavigableMap$navigableKeySet(ConcurrentNavigableMap<K, V> map) {
        // The navigable key set is backed by map and aliased to it.
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.navigableKeySet(), map);
    }

    public static <K, V> ConcurrentNavigableMap<K, V> ConcurrentNavigableMap$subMap(ConcurrentNavigableMap<K, V> map, K fromKey, K toKey) {
        // Keys in [fromKey, toKey); the view is aliased to map.
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.subMap(fromKey, toKey), map);
    }

    public static <K, V> ConcurrentNavigableMap<K, V> ConcurrentNavigableMap$subMap(ConcurrentNavigableMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive) {
        // Each end has its own inclusive flag.
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.subMap(fromKey, fromInclusive, toKey, toInclusive), map);
    }

    public static <K, V> ConcurrentNavigableMap<K, V> ConcurrentNavigableMap$tailMap(ConcurrentNavigableMap<K, V> map, K fromKey) {
        // Keys at or above fromKey; the view is aliased to map.
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.tailMap(fromKey), map);
    }

    public static <K, V> ConcurrentNavigableMap<K, V> ConcurrentNavigableMap$tailMap(ConcurrentNavigableMap<K, V> map, K fromKey, boolean inclusive) {
        // inclusive decides whether fromKey itself belongs.
        Runtime.recordVirtualRead(map);
        return Runtime.recordVirtualAlias(map.tailMap(fromKey, inclusive), map);
    }

    public static <K, V> ConcurrentSkipListMap<K, V> concurrentskiplistmap$clone(ConcurrentSkipListMap<K, V> map) {
        // Returns a new map with the same mappings and comparator.
        Runtime.recordVirtualRead(map);
        return map.clone();
    }

    public static <T> void blockingqueue$put(BlockingQueue<T> q, T t) throws InterruptedException {
        // The write is reported before put waits for space, so it is recorded even if the thread
        // is interrupted while waiting.
        Runtime.recordVirtualWrite(q);
        q.put(t);
    }

    public static <T> boolean blockingqueue$offer(BlockingQueue<T> q, T t, long timeout, TimeUnit unit) throws InterruptedException {
        // Returns false when no space opens before the timeout; the write is reported either way.
        Runtime.recordVirtualWrite(q);
        return q.offer(t, timeout, unit);
    }

    public static <T> T blockingqueue$take(BlockingQueue<T> q) throws InterruptedException {
        // Waits for an element and removes it; the write is reported before the wait.
        Runtime.recordVirtualWrite(q);
        return q.take();
    }

    public static <T> T blockingqueue$poll(BlockingQueue<T> q, long timeout, TimeUnit unit) throws InterruptedException {
        // Returns null when nothing arrives before the timeout.
        Runtime.recordVirtualWrite(q);
        return q.poll(timeout, unit);
    }

    public static <T> int blockingqueue$remainingCapacity(BlockingQueue<T> q) {
        // Nothing is reported; an unbounded queue returns Integer.MAX_VALUE.
        return q.remainingCapacity();
    }

    public static <T> int blockingqueue$drainTo(BlockingQueue<T> q, Collection<? super T> c) {
        // Both sides change, so both are reported as written; passing q itself as c throws
        // IllegalArgumentException.
        Runtime.recordVirtualWrite(q);
        Runtime.recordVirtualWrite(c);
        return q.drainTo(c);
    }

    public static <T> int blockingqueue$drainTo(BlockingQueue<T> q, Collection<? super T> c, int maxElements) {
        // Moves at most maxElements elements into c.
        Runtime.recordVirtualWrite(q);
        Runtime.recordVirtualWrite(c);
        return q.drainTo(c, maxElements);
    }

    public static <T> void blockingdeque$putFirst(BlockingDeque<T> q, T t) throws InterruptedException {
        // Waits for space, then inserts at the head.
        Runtime.recordVirtualWrite(q);
        q.putFirst(t);
    }

    public static <T> void blockingdeque$putLast(BlockingDeque<T> q, T t) throws InterruptedException {
        // Waits for space, then inserts at the tail.
        Runtime.recordVirtualWrite(q);
        q.putLast(t);
    }

    public static <T> boolean blockingdeque$offerFirst(BlockingDeque<T> q, T t, long timeout, TimeUnit unit) throws InterruptedException {
        // Returns false on timeout.
        Runtime.recordVirtualWrite(q);
        return q.offerFirst(t, timeout, unit);
    }

    public static <T> boolean blockingdeque$offerLast(BlockingDeque<T> q, T t, long timeout, TimeUnit unit) throws InterruptedException {
        // Returns false on timeout.
        Runtime.recordVirtualWrite(q);
        return q.offerLast(t, timeout, unit);
    }

    public static <T> T blockingdeque$takeFirst(BlockingDeque<T> q) throws InterruptedException {
        // Waits for and removes the head element.
        Runtime.recordVirtualWrite(q);
        return q.takeFirst();
    }

    public static <T> T blockingdeque$takeLast(BlockingDeque<T> q) throws InterruptedException {
        // Waits for and removes the tail element.
        Runtime.recordVirtualWrite(q);
        return q.takeLast();
    }

    public static <T> T blockingdeque$pollFirst(BlockingDeque<T> q, long timeout, TimeUnit unit) throws InterruptedException {
        // Returns null on timeout.
        Runtime.recordVirtualWrite(q);
        return q.pollFirst(timeout, unit);
    }

    public static <T> T blockingdeque$pollLast(BlockingDeque<T> q, long timeout, TimeUnit unit) throws InterruptedException {
        // Returns null on timeout.
        Runtime.recordVirtualWrite(q);
        return q.pollLast(timeout, unit);
    }

    public static <T> int transferqueue$getWaitingConsumerCount(TransferQueue<T> q) {
        // Nothing is reported; the count may already be stale when returned.
        return q.getWaitingConsumerCount();
    }

    public static <T> boolean transferqueue$hasWaitingConsumer(TransferQueue<T> q) {
        // Nothing is reported.
        return q.hasWaitingConsumer();
    }

    public static <T> void transferqueue$transfer(TransferQueue<T> q, T t) throws InterruptedException {
        // Waits until a consumer receives t.
        Runtime.recordVirtualWrite(q);
        q.transfer(t);
    }

    public static <T> boolean transferqueue$tryTransfer(TransferQueue<T> q, T t) {
        // Returns false without enqueuing t when no consumer is waiting; the write is reported
        // either way.
        Runtime.recordVirtualWrite(q);
        return q.tryTransfer(t);
    }

    public static <T> boolean transferqueue$tryTransfer(TransferQueue<T> q, T t, long timeout, TimeUnit unit) throws InterruptedException {
        // Returns false on timeout, and t is then not left in the queue.
        Runtime.recordVirtualWrite(q);
        return q.tryTransfer(t, timeout, unit);
    }

    public static <T extends Delayed> T delayqueue$peek(DelayQueue<T> q) {
        // Returns the head even if its delay has not expired, or null when empty.
        Runtime.recordVirtualRead(q);
        return q.peek();
    }

    public static <T extends Delayed> void delayqueue$put(DelayQueue<T> q, T delayed) {
        // The queue is unbounded, so put never blocks.
        Runtime.recordVirtualWrite(q);
        q.put(delayed);
    }

    public static <T extends Delayed> boolean delayqueue$offer(DelayQueue<T> q, T o) {
        // Always returns true because the queue is unbounded.
        Runtime.recordVirtualWrite(q);
        return q.offer(o);
    }

    public static <T extends Delayed> T delayqueue$take(DelayQueue<T> q) throws InterruptedException {
        // Waits until the head's delay expires.
        Runtime.recordVirtualWrite(q);
        return q.take();
    }

    public static <T extends Delayed> boolean delayqueue$add(DelayQueue<T> q, T o) {
        // Same as offer for this unbounded queue.
        Runtime.recordVirtualWrite(q);
        return q.add(o);
    }

    public static <T extends Delayed> boolean delayqueue$offer(DelayQueue<T> q, T o, long timeout, TimeUnit unit) {
        // The timeout is ignored because the queue never blocks on insert.
        Runtime.recordVirtualWrite(q);
        return q.offer(o, timeout, unit);
    }

    public static <T extends Delayed> T delayqueue$poll(DelayQueue<T> q, long timeout, TimeUnit unit) throws InterruptedException {
        // Returns null when no element expires before the timeout.
        Runtime.recordVirtualWrite(q);
        return q.poll(timeout, unit);
    }

    public static <T extends Delayed> T delayqueue$poll(DelayQueue<T> q) {
        // Returns null when the head has not yet expired.
        Runtime.recordVirtualWrite(q);
        return q.poll();
    }

    public static <T> Comparator<? super T> priorityblockingqueue$comparator(PriorityBlockingQueue<T> q) {
        // Nothing is reported; null means natural ordering.
        return q.comparator();
    }

    public static boolean atomicboolean$compareAndSet(AtomicBoolean b, boolean expect, boolean update) {
        // Counted as a write even when the value differs from expect and nothing changes.
        Runtime.recordVirtualWrite(b);
        return b.compareAndSet(expect, update);
    }

    public static boolean atomicboolean$get(AtomicBoolean b) {
        // Reported as a read.
        Runtime.recordVirtualRead(b);
        return b.get();
    }

    public static boolean atomicboolean$getAndSet(AtomicBoolean b, boolean newValue) {
        // Returns the old value after storing newValue.
        Runtime.recordVirtualWrite(b);
        return b.getAndSet(newValue);
    }

    public static void atomicboolean$lazySet(AtomicBoolean b, boolean newValue) {
        // The new value becomes visible to other threads eventually rather than at once.
        Runtime.recordVirtualWrite(b);
        b.lazySet(newValue);
    }

    public static void atomicboolean$set(AtomicBoolean b, boolean newValue) {
        // Reported as a write.
        Runtime.recordVirtualWrite(b);
        b.set(newValue);
    }

    public static String atomicboolean$toString(AtomicBoolean b) {
        // Prints "true" or "false".
        Runtime.recordVirtualRead(b);
        return b.toString();
    }

    public static boolean atomicboolean$weakCompareAndSet(AtomicBoolean b, boolean expect, boolean update) {
        // May fail spuriously, returning false even when the value equals expect.
        Runtime.recordVirtualWrite(b);
        return b.weakCompareAndSet(expect, update);
    }

    public static int atomicinteger$accumulateAndGet(AtomicInteger i, int x, IntBinaryOperator accumulatorFunction) {
        // With value 5, x 3 and Math::max the result is 5; accumulatorFunction may run more than
        // once under contention, so it should have no side effects.
        Runtime.recordVirtualWrite(i);
        return i.accumulateAndGet(x, accumulatorFunction);
    }

    public static int atomicinteger$addAndGet(AtomicInteger i, int delta) {
        // Returns the updated value, so 5 plus delta 2 gives 7.
        Runtime.recordVirtualWrite(i);
        return i.addAndGet(delta);
    }

    public static boolean atomicinteger$compareAndSet(AtomicInteger i, int expect, int update) {
        // Succeeds only when the current value equals expect.
        Runtime.recordVirtualWrite(i);
        return i.compareAndSet(expect, update);
    }

    public static int atomicinteger$decrementAndGet(AtomicInteger i) {
        // Returns the value after decrementing.
        Runtime.recordVirtualWrite(i);
        return i.decrementAndGet();
    }

    public static double atomicinteger$doubleValue(AtomicInteger i) {
        // Widening read of the value.
        Runtime.recordVirtualRead(i);
        return i.doubleValue();
    }

    public static float atomicinteger$floatValue(AtomicInteger i) {
        // Widening read of the value.
        Runtime.recordVirtualRead(i);
        return i.floatValue();
    }

    public static int atomicinteger$get(AtomicInteger i) {
        // Reported as a read.
        Runtime.recordVirtualRead(i);
        return i.get();
    }

    public static int atomicinteger$getAndAccumulate(AtomicInteger i, int x, IntBinaryOperator accumulatorFunction) {
        // Returns the value before accumulating.
        Runtime.recordVirtualWrite(i);
        return i.getAndAccumulate(x, accumulatorFunction);
    }

    public static int atomicinteger$getAndAdd(AtomicInteger i, int delta) {
        // Returns the value before adding delta.
        Runtime.recordVirtualWrite(i);
        return i.getAndAdd(delta);
    }

    public static int atomicinteger$getAndDecrement(AtomicInteger i) {
        // Returns the value before decrementing.
        Runtime.recordVirtualWrite(i);
        return i.getAndDecrement();
    }

  public static int atomicinteger$getAndIncrement(AtomicInteger self) {
    // Returns the value before incrementing, so a counter at 0 returns 0 and holds 1.
    Runtime.recordVirtualWrite(self);
    return self.getAndIncrement();
  }

  public static int atomicinteger$getAndSet(AtomicInteger self, int newValue) {
    // Returns the old value after storing newValue.
    Runtime.recordVirtualWrite(self);
    return self.getAndSet(newValue);
  }

  public static int atomicinteger$getAndUpdate(AtomicInteger self, IntUnaryOperator updateFunction) {
    // Returns the old value; updateFunction may run more than once under contention.
    Runtime.recordVirtualWrite(self);
    return self.getAndUpdate(updateFunction);
  }

  public static int atomicinteger$incrementAndGet(AtomicInteger self) {
    // Returns the value after incrementing.
    Runtime.recordVirtualWrite(self);
    return self.incrementAndGet();
  }

  public static int atomicinteger$intValue(AtomicInteger self) {
    // Same as get.
    Runtime.recordVirtualRead(self);
    return self.intValue();
  }

  public static void atomicinteger$lazySet(AtomicInteger self, int newValue) {
    // The value becomes visible to other threads eventually.
    Runtime.recordVirtualWrite(self);
    self.lazySet(newValue);
  }

  public static long atomicinteger$longValue(AtomicInteger self) {
    // Widening read of the value.
    Runtime.recordVirtualRead(self);
    return self.longValue();
  }

  public static void atomicinteger$set(AtomicInteger self, int newValue) {
    // Reported as a write.
    Runtime.recordVirtualWrite(self);
    self.set(newValue);
  }

  public static String atomicinteger$toString(AtomicInteger self) {
    // Prints the decimal value.
    Runtime.recordVirtualRead(self);
    return self.toString();
  }

  public static int atomicinteger$updateAndGet(AtomicInteger self, IntUnaryOperator updateFunction) {
    // Returns the new value; updateFunction may be retried under contention.
    Runtime.recordVirtualWrite(self);
    return self.updateAndGet(updateFunction);
  }

  public static boolean atomicinteger$weakCompareAndSet(
      AtomicInteger self, int expectedValue, int newValue) {
    Runtime.recordVirtualWrite(self);
    return self.weakCompareAndSet(expectedValue, newValue);
  }

  /**
   * Narrowing read: a value of 300 gives 44.
   */
  public static byte atomicinteger$byteValue(AtomicInteger self) {
    Runtime.recordVirtualRead(self);
    return self.byteValue();
  }

  /**
   * Narrowing read: a value of 70000 gives 4464.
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

  /**
   * Returns the updated value.
   */
  public static long atomiclong$addAndGet(AtomicLong self, long delta) {
    Runtime.recordVirtualWrite(self);
    return self.addAndGet(delta);
  }

  /**
   * Succeeds only when the current value equals expectedValue.
   */
  public static boolean atomiclong$compareAndSet(
      AtomicLong self, long expectedValue, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.compareAndSet(expectedValue, newValue);
  }

  /**
   * Returns the value after decrementing.
   */
  public static long atomiclong$decrementAndGet(AtomicLong self) {
    Runtime.recordVirtualWrite(self);
    return self.decrementAndGet();
  }

  /**
   * Widening conversion; very large values lose precision.
   */
  public static double atomiclong$doubleValue(AtomicLong self) {
    Runtime.recordVirtualRead(self);
    return self.doubleValue();
  }

  /**
   * Converts the value to float.
   */
  public static float atomiclong$floatValue(AtomicLong self) {
    Runtime.recordVirtualRead(self);
    return self.floatValue();
  }

  /**
   * Reported as a read.
   */
  public static long atomiclong$get(AtomicLong self) {
    Runtime.recordVirtualRead(self);
    return self.get();
  }

  /**
   * Returns the value before accumulating.
   */
  public static long atomiclong$getAndAccumulate(
      AtomicLong self, long x, LongBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAccumulate(x, accumulatorFunction);
  }

  /**
   * Returns the value before adding delta.
   */
  public static long atomiclong$getAndAdd(AtomicLong self, long delta) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAdd(delta);
  }

  /**
   * Returns the value before decrementing.
   */
  public static long atomiclong$getAndDecrement(AtomicLong self) {
    Runtime.recordVirtualWrite(self);
    return self.getAndDecrement();
  }

  /**
   * Returns the value before incrementing.
   */
  public static long atomiclong$getAndIncrement(AtomicLong self) {
    Runtime.recordVirtualWrite(self);
    return self.getAndIncrement();
  }

  /**
   * Returns the old value after storing newValue.
   */
  public static long atomiclong$getAndSet(AtomicLong self, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.getAndSet(newValue);
  }

  /**
   * Returns the old value; updateFunction may be retried.
   */
  public static long atomiclong$getAndUpdate(AtomicLong self, LongUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndUpdate(updateFunction);
  }

  /**
   * Returns the value after incrementing.
   */
  public static long atomiclong$incrementAndGet(AtomicLong self) {
    Runtime.recordVirtualWrite(self);
    return self.incrementAndGet();
  }

  /**
   * Narrowing read: the low 32 bits, so 2^32 + 5 gives 5.
   */
  public static int atomiclong$intValue(AtomicLong self) {
    Runtime.recordVirtualRead(self);
    return self.intValue();
  }

  /**
   * The value becomes visible to other threads eventually.
   */
  public static void atomiclong$lazySet(AtomicLong self, long newValue) {
    Runtime.recordVirtualWrite(self);
    self.lazySet(newValue);
  }

  /**
   * Same as get.
   */
  public static long atomiclong$longValue(AtomicLong self) {
    Runtime.recordVirtualRead(self);
    return self.longValue();
  }

  /**
   * Reported as a write.
   */
  public static void atomiclong$set(AtomicLong self, long newValue) {
    Runtime.recordVirtualWrite(self);
    self.set(newValue);
  }

  /**
   * Prints the decimal value.
   */
  public static String atomiclong$toString(AtomicLong self) {
    Runtime.recordVirtualRead(self);
    return self.toString();
  }

  /**
   * Returns the new value; updateFunction may be retried.
   */
  public static long atomiclong$updateAndGet(AtomicLong self, LongUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.updateAndGet(updateFunction);
  }

  /**
   * May fail spuriously.
   */
  public static boolean atomiclong$weakCompareAndSet(
      AtomicLong self, long expectedValue, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.weakCompareAndSet(expectedValue, newValue);
  }

  /**
   * Narrowing read to the low 8 bits.
   */
  public static byte atomiclong$byteValue(AtomicLong self) {
    Runtime.recordVirtualRead(self);
    return self.byteValue();
  }

  /**
   * Narrowing read to the low 16 bits.
   */
  public static short atomiclong$shortValue(AtomicLong self) {
    Runtime.recordVirtualRead(self);
    return self.shortValue();
  }

  /**
   * The whole array is reported as written; index i is not passed to Runtime.
   */
  public static int atomicintegerarray$accumulateAndGet(
      AtomicIntegerArray self, int i, int x, IntBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.accumulateAndGet(i, x, accumulatorFunction);
  }

  /**
   * i outside [0, length) throws IndexOutOfBoundsException after the write is reported.
   */
  public static int atomicintegerarray$addAndGet(AtomicIntegerArray self, int i, int delta) {
    Runtime.recordVirtualWrite(self);
    return self.addAndGet(i, delta);
  }

  /**
   * Succeeds only when element i equals expectedValue.
   */
  public static boolean atomicintegerarray$compareAndSet(
      AtomicIntegerArray self, int i, int expectedValue, int newValue) {
    Runtime.recordVirtualWrite(self);
    return self.compareAndSet(i, expectedValue, newValue);
  }

  /**
   * Returns element i after decrementing.
   */
  public static int atomicintegerarray$decrementAndGet(AtomicIntegerArray self, int i) {
    Runtime.recordVirtualWrite(self);
    return self.decrementAndGet(i);
  }

  /**
   * The read covers the array as a whole, not just element i.
   */
  public static int atomicintegerarray$get(AtomicIntegerArray self, int i) {
    Runtime.recordVirtualRead(self);
    return self.get(i);
  }

  /**
   * Returns element i before accumulating.
   */
  public static int atomicintegerarray$getAndAccumulate(
      AtomicIntegerArray self, int i, int x, IntBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAccumulate(i, x, accumulatorFunction);
  }

  /**
   * Returns element i before adding delta.
   */
  public static int atomicintegerarray$getAndAdd(AtomicIntegerArray self, int i, int delta) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAdd(i, delta);
  }

  /**
   * Returns element i before decrementing.
   */
  public static int atomicintegerarray$getAndDecrement(AtomicIntegerArray self, int i) {
    Runtime.recordVirtualWrite(self);
    return self.getAndDecrement(i);
  }

  /**
   * Returns element i before incrementing.
   */
  public static int atomicintegerarray$getAndIncrement(AtomicIntegerArray self, int i) {
    Runtime.recordVirtualWrite(self);
    return self.getAndIncrement(i);
  }

  /**
   * Returns the old element i.
   */
  public static int atomicintegerarray$getAndSet(AtomicIntegerArray self, int i, int newValue) {
    Runtime.recordVirtualWrite(self);
    return self.getAndSet(i, newValue);
  }

  /**
   * Returns the old element i; updateFunction may be retried.
   */
  public static int atomicintegerarray$getAndUpdate(
      AtomicIntegerArray self, int i, IntUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndUpdate(i, updateFunction);
  }

  /**
   * Returns element i after incrementing.
   */
  public static int atomicintegerarray$incrementAndGet(AtomicIntegerArray self, int i) {
    Runtime.recordVirtualWrite(self);
    return self.incrementAndGet(i);
  }

  /**
   * Nothing is reported; the length never changes.
   */
  public static int atomicintegerarray$length(AtomicIntegerArray self) {
    return self.length();
  }

  /**
   * Element i becomes visible to other threads eventually.
   */
  public static void atomicintegerarray$lazySet(AtomicIntegerArray self, int i, int newValue) {
    Runtime.recordVirtualWrite(self);
    self.lazySet(i, newValue);
  }

  /**
   * Reported as a write of the whole array.
   */
  public static void atomicintegerarray$set(AtomicIntegerArray self, int i, int newValue) {
    Runtime.recordVirtualWrite(self);
    self.set(i, newValue);
  }

  /**
   * Prints every element, for example "[1, 2]".
   */
  public static String atomicintegerarray$toString(AtomicIntegerArray self) {
    Runtime.recordVirtualRead(self);
    return self.toString();
  }

  /**
   * Returns the new element i.
   */
  public static int atomicintegerarray$updateAndGet(
      AtomicIntegerArray self, int i, IntUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.updateAndGet(i, updateFunction);
  }

  /**
   * May fail spuriously.
   */
  public static boolean atomicintegerarray$weakCompareAndSet(
      AtomicIntegerArray self, int i, int expectedValue, int newValue) {
    Runtime.recordVirtualWrite(self);
    return self.weakCompareAndSet(i, expectedValue, newValue);
  }

  /**
   * The whole array is reported as written; i is not passed to Runtime.
   */
  public static long atomiclongarray$accumulateAndGet(
      AtomicLongArray self, int i, long x, LongBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.accumulateAndGet(i, x, accumulatorFunction);
  }

  /**
   * Returns element i after adding delta.
   */
  public static long atomiclongarray$addAndGet(AtomicLongArray self, int i, long delta) {
    Runtime.recordVirtualWrite(self);
    return self.addAndGet(i, delta);
  }

  /**
   * Succeeds only when element i equals expectedValue.
   */
  public static boolean atomiclongarray$compareAndSet(
      AtomicLongArray self, int i, long expectedValue, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.compareAndSet(i, expectedValue, newValue);
  }

  /**
   * Returns element i after decrementing.
   */
  public static long atomiclongarray$decrementAndGet(AtomicLongArray self, int i) {
    Runtime.recordVirtualWrite(self);
    return self.decrementAndGet(i);
  }

  /**
   * The read covers the whole array.
   */
  public static long atomiclongarray$get(AtomicLongArray self, int i) {
    Runtime.recordVirtualRead(self);
    return self.get(i);
  }

  /**
   * Returns element i before accumulating.
   */
  public static long atomiclongarray$getAndAccumulate(
      AtomicLongArray self, int i, long x, LongBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAccumulate(i, x, accumulatorFunction);
  }

  /**
   * Returns element i before adding delta.
   */
  public static long atomiclongarray$getAndAdd(AtomicLongArray self, int i, long delta) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAdd(i, delta);
  }

  /**
   * Returns element i before decrementing.
   */
  public static long atomiclongarray$getAndDecrement(AtomicLongArray self, int i) {
    Runtime.recordVirtualWrite(self);
    return self.getAndDecrement(i);
  }

  /**
   * Returns element i before incrementing.
   */
  public static long atomiclongarray$getAndIncrement(AtomicLongArray self, int i) {
    Runtime.recordVirtualWrite(self);
    return self.getAndIncrement(i);
  }

  /**
   * Returns the old element i.
   */
  public static long atomiclongarray$getAndSet(AtomicLongArray self, int i, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.getAndSet(i, newValue);
  }

  /**
   * Returns the old element i.
   */
  public static long atomiclongarray$getAndUpdate(
      AtomicLongArray self, int i, LongUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndUpdate(i, updateFunction);
  }

  /**
   * Returns element i after incrementing.
   */
  public static long atomiclongarray$incrementAndGet(AtomicLongArray self, int i) {
    Runtime.recordVirtualWrite(self);
    return self.incrementAndGet(i);
  }

  /**
   * Element i becomes visible eventually.
   */
  public static void atomiclongarray$lazySet(AtomicLongArray self, int i, long newValue) {
    Runtime.recordVirtualWrite(self);
    self.lazySet(i, newValue);
  }

  /**
   * Nothing is reported; the length never changes.
   */
  public static int atomiclongarray$length(AtomicLongArray self) {
    return self.length();
  }

  /**
   * Reported as a write of the whole array.
   */
  public static void atomiclongarray$set(AtomicLongArray self, int i, long newValue) {
    Runtime.recordVirtualWrite(self);
    self.set(i, newValue);
  }

  /**
   * Prints every element.
   */
  public static String atomiclongarray$toString(AtomicLongArray self) {
    Runtime.recordVirtualRead(self);
    return self.toString();
  }

  /**
   * Returns the new element i.
   */
  public static long atomiclongarray$updateAndGet(
      AtomicLongArray self, int i, LongUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.updateAndGet(i, updateFunction);
  }

  /**
   * May fail spuriously.
   */
  public static boolean atomiclongarray$weakCompareAndSet(
      AtomicLongArray self, int i, long expectedValue, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.weakCompareAndSet(i, expectedValue, newValue);
  }

  /**
   * The write is recorded on the updater, not on object whose field changes; object is never
   * passed to Runtime.
   */
  public static <T> int atomicintegerfieldupdater$accumulateAndGet(
      AtomicIntegerFieldUpdater<T> self,
      T object,
      int x,
      IntBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.accumulateAndGet(object, x, accumulatorFunction);
  }

  /**
   * An object of the wrong class throws ClassCastException after the write is reported.
   */
  public static <T> int atomicintegerfieldupdater$addAndGet(
      AtomicIntegerFieldUpdater<T> self, T object, int delta) {
    Runtime.recordVirtualWrite(self);
    return self.addAndGet(object, delta);
  }

  /**
   * Succeeds only when the field equals expectedValue.
   */
  public static <T> boolean atomicintegerfieldupdater$compareAndSet(
      AtomicIntegerFieldUpdater<T> self, T object, int expectedValue, int newValue) {
    Runtime.recordVirtualWrite(self);
    return self.compareAndSet(object, expectedValue, newValue);
  }

  /**
   * Returns the field value after decrementing.
   */
  public static <T> int atomicintegerfieldupdater$decrementAndGet(
      AtomicIntegerFieldUpdater<T> self, T object) {
    Runtime.recordVirtualWrite(self);
    return self.decrementAndGet(object);
  }

  /**
   * The read is recorded on the updater, not on object.
   */
  public static <T> int atomicintegerfieldupdater$get(AtomicIntegerFieldUpdater<T> self, T object) {
    Runtime.recordVirtualRead(self);
    return self.get(object);
  }

  /**
   * Returns the field value before accumulating.
   */
  public static <T> int atomicintegerfieldupdater$getAndAccumulate(
      AtomicIntegerFieldUpdater<T> self,
      T object,
      int x,
      IntBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAccumulate(object, x, accumulatorFunction);
  }

  /**
   * Returns the field value before adding delta.
   */
  public static <T> int atomicintegerfieldupdater$getAndAdd(
      AtomicIntegerFieldUpdater<T> self, T object, int delta) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAdd(object, delta);
  }

  /**
   * Returns the field value before decrementing.
   */
  public static <T> int atomicintegerfieldupdater$getAndDecrement(
      AtomicIntegerFieldUpdater<T> self, T object) {
    Runtime.recordVirtualWrite(self);
    return self.getAndDecrement(object);
  }

  /**
   * Returns the field value before incrementing.
   */
  public static <T> int atomicintegerfieldupdater$getAndIncrement(
      AtomicIntegerFieldUpdater<T> self, T object) {
    Runtime.recordVirtualWrite(self);
    return self.getAndIncrement(object);
  }

  /**
   * Returns the old field value.
   */
  public static <T> int atomicintegerfieldupdater$getAndSet(
      AtomicIntegerFieldUpdater<T> self, T object, int newValue) {
    Runtime.recordVirtualWrite(self);
    return self.getAndSet(object, newValue);
  }

  /**
   * Returns the old field value; updateFunction may be retried.
   */
  public static <T> int atomicintegerfieldupdater$getAndUpdate(
      AtomicIntegerFieldUpdater<T> self, T object, IntUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndUpdate(object, updateFunction);
  }

  /**
   * Returns the field value after incrementing.
   */
  public static <T> int atomicintegerfieldupdater$incrementAndGet(
      AtomicIntegerFieldUpdater<T> self, T object) {
    Runtime.recordVirtualWrite(self);
    return self.incrementAndGet(object);
  }

  /**
   * The field value becomes visible eventually.
   */
  public static <T> void atomicintegerfieldupdater$lazySet(
      AtomicIntegerFieldUpdater<T> self, T object, int newValue) {
    Runtime.recordVirtualWrite(self);
    self.lazySet(object, newValue);
  }

  /**
   * Recorded on the updater, not on object.
   */
  public static <T> void atomicintegerfieldupdater$set(
      AtomicIntegerFieldUpdater<T> self, T object, int newValue) {
    Runtime.recordVirtualWrite(self);
    self.set(object, newValue);
  }

  public static <T> void set(AtomicIntegerFieldUpdater<T> self, T object, int newValue) {
    Runtime.recordVirtualWrite(self);
    self.set(object, newValue);
  }

  /**
   * Returns the new field value.
   */
  public static <T> int atomicintegerfieldupdater$updateAndGet(
      AtomicIntegerFieldUpdater<T> self, T object, IntUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.updateAndGet(object, updateFunction);
  }

  /**
   * May fail spuriously.
   */
  public static <T> boolean atomicintegerfieldupdater$weakCompareAndSet(
      AtomicIntegerFieldUpdater<T> self, T object, int expectedValue, int newValue) {
    Runtime.recordVirtualWrite(self);
    return self.weakCompareAndSet(object, expectedValue, newValue);
  }

  /**
   * The write is recorded on the updater; object is not passed to Runtime.
   */
  public static <T> long atomiclongfieldupdater$accumulateAndGet(
      AtomicLongFieldUpdater<T> self,
      T object,
      long x,
      LongBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.accumulateAndGet(object, x, accumulatorFunction);
  }

  /**
   * Returns the field value after adding delta.
   */
  public static <T> long atomiclongfieldupdater$addAndGet(
      AtomicLongFieldUpdater<T> self, T object, long delta) {
    Runtime.recordVirtualWrite(self);
    return self.addAndGet(object, delta);
  }

  /**
   * Succeeds only when the field equals expectedValue.
   */
  public static <T> boolean atomiclongfieldupdater$compareAndSet(
      AtomicLongFieldUpdater<T> self, T object, long expectedValue, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.compareAndSet(object, expectedValue, newValue);
  }

  /**
   * Returns the field value after decrementing.
   */
  public static <T> long atomiclongfieldupdater$decrementAndGet(
      AtomicLongFieldUpdater<T> self, T object) {
    Runtime.recordVirtualWrite(self);
    return self.decrementAndGet(object);
  }

  /**
   * The read is recorded on the updater, not on object.
   */
  public static <T> long atomiclongfieldupdater$get(AtomicLongFieldUpdater<T> self, T object) {
    Runtime.recordVirtualRead(self);
    return self.get(object);
  }

  /**
   * Returns the field value before accumulating.
   */
  public static <T> long atomiclongfieldupdater$getAndAccumulate(
      AtomicLongFieldUpdater<T> self,
      T object,
      long x,
      LongBinaryOperator accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAccumulate(object, x, accumulatorFunction);
  }

  /**
   * Returns the field value before adding delta.
   */
  public static <T> long atomiclongfieldupdater$getAndAdd(
      AtomicLongFieldUpdater<T> self, T object, long delta) {
    Runtime.recordVirtualWrite(self);
    return self.getAndAdd(object, delta);
  }

  /**
   * Returns the field value before decrementing.
   */
  public static <T> long atomiclongfieldupdater$getAndDecrement(
      AtomicLongFieldUpdater<T> self, T object) {
    Runtime.recordVirtualWrite(self);
    return self.getAndDecrement(object);
  }

  /**
   * Returns the field value before incrementing.
   */
  public static <T> long atomiclongfieldupdater$getAndIncrement(
      AtomicLongFieldUpdater<T> self, T object) {
    Runtime.recordVirtualWrite(self);
    return self.getAndIncrement(object);
  }

  /**
   * Returns the old field value.
   */
  public static <T> long atomiclongfieldupdater$getAndSet(
      AtomicLongFieldUpdater<T> self, T object, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.getAndSet(object, newValue);
  }

  /**
   * Returns the old field value.
   */
  public static <T> long atomiclongfieldupdater$getAndUpdate(
      AtomicLongFieldUpdater<T> self, T object, LongUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.getAndUpdate(object, updateFunction);
  }

  /**
   * Returns the field value after incrementing.
   */
  public static <T> long atomiclongfieldupdater$incrementAndGet(
      AtomicLongFieldUpdater<T> self, T object) {
    Runtime.recordVirtualWrite(self);
    return self.incrementAndGet(object);
  }

  /**
   * The field value becomes visible eventually.
   */
  public static <T> void atomiclongfieldupdater$lazySet(
      AtomicLongFieldUpdater<T> self, T object, long newValue) {
    Runtime.recordVirtualWrite(self);
    self.lazySet(object, newValue);
  }

  /**
   * Recorded on the updater, not on object.
   */
  public static <T> void atomiclongfieldupdater$set(
      AtomicLongFieldUpdater<T> self, T object, long newValue) {
    Runtime.recordVirtualWrite(self);
    self.set(object, newValue);
  }

  /**
   * Returns the new field value.
   */
  public static <T> long atomiclongfieldupdater$updateAndGet(
      AtomicLongFieldUpdater<T> self, T object, LongUnaryOperator updateFunction) {
    Runtime.recordVirtualWrite(self);
    return self.updateAndGet(object, updateFunction);
  }

  /**
   * May fail spuriously.
   */
  public static <T> boolean atomiclongfieldupdater$weakCompareAndSet(
      AtomicLongFieldUpdater<T> self, T object, long expectedValue, long newValue) {
    Runtime.recordVirtualWrite(self);
    return self.weakCompareAndSet(object, expectedValue, newValue);
  }

  /**
   * Returns the accumulated reference; the function may be retried under contention.
   */
  public static <T> T atomicreference$accumulateAndGet(
      AtomicReference<T> self, T x, BinaryOperator<T> accumulatorFunction) {
    Runtime.recordVirtualWrite(self);
    return self.accumulateAndGet(x, accumulatorFunction);
  }

  /**
   * Compares references with ==, not equals, so two equal but distinct strings do not match.
   */
  public static <T> boolean atomicreference$compareAndSet(
      AtomicReference<T> self, T expectedValue, T newValue) {
    Runtime.recordVirtualWrite(self);
    return self.compareAndSet(expectedValue, newValue);
  }

  /**
   * Reported as a read.
   */
  public static <T> T atomicreference$get(AtomicReference<T> self) {
    Runtime.recordVirtualRead(self);
    return self.get();
  }

  public static <T> T atomicreference$getAndAccumulate(java.util.concurrent.atomic.AtomicReference<T> tthis, T value, java.util.function.BinaryOperator<T> operator) {
    
    
    // Reported as a write; getAndAccumulate returns the reference held before accumulating.
    Runtime.recordVirtualWrite(tthis);

    return tthis.getAndAccumulate(value, operator);
  }

  public static <T> T atomicreference$getAndSet(java.util.concurrent.atomic.AtomicReference<T> tthis, T newValue) {
    // Returns the old reference.
    Runtime.recordVirtualWrite(tthis);

    return tthis.getAndSet(newValue);
  }
  public static <T> T atomicreference$getAndUpdate(java.util.concurrent.atomic.AtomicReference<T> tthis, java.util.function.UnaryOperator<T> operator) {
    // Returns the old reference; operator may be retried.
    Runtime.recordVirtualWrite(tthis);

    return tthis.getAndUpdate(operator);
  }
  public static <T> void atomicreference$lazySet(java.util.concurrent.atomic.AtomicReference<T> tthis, T newValue) {
    // The new reference becomes visible eventually.
    Runtime.recordVirtualWrite(tthis);

    tthis.lazySet(newValue);
  }
  public static <T> void atomicreference$set(java.util.concurrent.atomic.AtomicReference<T> tthis, T newValue) {
    // Reported as a write.
    Runtime.recordVirtualWrite(tthis);

    tthis.set(newValue);
  }
  public static <T> String atomicreference$toString(java.util.concurrent.atomic.AtomicReference<T> tthis) {
    // Prints String.valueOf of the held reference.
    Runtime.recordVirtualRead(tthis);

    return tthis.toString();
  }
  public static <T> T atomicreference$updateAndGet(java.util.concurrent.atomic.AtomicReference<T> tthis, java.util.function.UnaryOperator<T> operator) {
    // Returns the new reference.
    Runtime.recordVirtualWrite(tthis);

    return tthis.updateAndGet(operator);
  }
  public static <T> boolean atomicreference$weakCompareAndSet(java.util.concurrent.atomic.AtomicReference<T> tthis, T expected, T newValue) {
    // Compares with == and may fail spuriously.
    Runtime.recordVirtualWrite(tthis);

    return tthis.weakCompareAndSet(expected, newValue);
  }

  public static <T> T atomicreferencearray$accumulateAndGet(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, T value, java.util.function.BinaryOperator<T> operator) {
    
    // The whole array is reported as written; index is not passed to Runtime.
    Runtime.recordVirtualWrite(tthis);

    return tthis.accumulateAndGet(index, value, operator);
  }

  public static <T> boolean atomicreferencearray$compareAndSet(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, T expected, T newValue) {
    
    // Compares element index with expected using ==.
    Runtime.recordVirtualWrite(tthis);

    return tthis.compareAndSet(index, expected, newValue);
  }

  public static <T> T atomicreferencearray$get(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index) {
    // The read covers the whole array.
    Runtime.recordVirtualRead(tthis);

    return tthis.get(index);
  }

  public static <T> T atomicreferencearray$getAndAccumulate(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, T value, java.util.function.BinaryOperator<T> operator) {
    // Returns element index before accumulating.
    Runtime.recordVirtualWrite(tthis);
    return tthis.getAndAccumulate(index, value, operator);
  }

  public static <T> T atomicreferencearray$getAndSet(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, T newValue) {
    // Returns the old element.
    Runtime.recordVirtualWrite(tthis);
    return tthis.getAndSet(index, newValue);
  }

  public static <T> T atomicreferencearray$getAndUpdate(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, java.util.function.UnaryOperator<T> operator) {
    // Returns the old element.
    Runtime.recordVirtualWrite(tthis);
    return tthis.getAndUpdate(index, operator);
  }

  public static <T> void atomicreferencearray$lazySet(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, T newValue) {
    // The element becomes visible eventually.
    Runtime.recordVirtualWrite(tthis);
    tthis.lazySet(index, newValue);
  }

  public static <T> int atomicreferencearray$length(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis) {
    // Nothing is reported; the length never changes.
    return tthis.length();
  }

  public static <T> void atomicreferencearray$set(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, T newValue) {
    // Reported as a write of the whole array.
    Runtime.recordVirtualWrite(tthis);
    tthis.set(index, newValue);
  }

  public static <T> String atomicreferencearray$toString(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis) {
    // Prints every element.
    Runtime.recordVirtualRead(tthis);
    return tthis.toString();
  }

  public static <T> T atomicreferencearray$updateAndGet(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, java.util.function.UnaryOperator<T> operator) {
    // Returns the new element.
    Runtime.recordVirtualWrite(tthis);
    return tthis.updateAndGet(index, operator);
  }

  public static <T> boolean atomicreferencearray$weakCompareAndSet(java.util.concurrent.atomic.AtomicReferenceArray<T> tthis, int index, T expected, T newValue) {
    // Compares with == and may fail spuriously.
    Runtime.recordVirtualWrite(tthis);
    return tthis.weakCompareAndSet(index, expected, newValue);
  }

  public static <T, U> T atomicreferencefieldupdater$accumulateAndGet(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, T value, java.util.function.BinaryOperator<T> operator) {
    
    
    // The write is recorded on the updater, not on obj whose field changes.
    Runtime.recordVirtualWrite(tthis);
    return tthis.accumulateAndGet(obj, value, operator);
  }

  public static <T, U> boolean atomicreferencefieldupdater$compareAndSet(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, T expected, T newValue) {
    
    // Compares the field with expected using ==.
    Runtime.recordVirtualWrite(tthis);
    return tthis.compareAndSet(obj, expected, newValue);
  }

  public static <T, U> T atomicreferencefieldupdater$get(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj) {
    // The read is recorded on the updater, not on obj.
    Runtime.recordVirtualRead(tthis);
    return tthis.get(obj);
  }

  public static <T, U> T atomicreferencefieldupdater$getAndAccumulate(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, T value, java.util.function.BinaryOperator<T> operator) {
    // Returns the field value before accumulating.
    Runtime.recordVirtualWrite(tthis);
    return tthis.getAndAccumulate(obj, value, operator);
  }

  public static <T, U> T atomicreferencefieldupdater$getAndSet(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, T newValue) {
    // Returns the old field value.
    Runtime.recordVirtualWrite(tthis);
    return tthis.getAndSet(obj, newValue);
  }

  public static <T, U> T atomicreferencefieldupdater$getAndUpdate(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, java.util.function.UnaryOperator<T> operator) {
    // Returns the old field value.
    Runtime.recordVirtualWrite(tthis);
    return tthis.getAndUpdate(obj, operator);
  }

  public static <T, U> void atomicreferencefieldupdater$lazySet(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, T newValue) {
    // The field value becomes visible eventually.
    Runtime.recordVirtualWrite(tthis);
    tthis.lazySet(obj, newValue);
  }

  public static <T, U> void atomicreferencefieldupdater$set(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, T newValue) {
    // Recorded on the updater, not on obj.
    Runtime.recordVirtualWrite(tthis);
    tthis.set(obj, newValue);
  }

  public static <T, U> T atomicreferencefieldupdater$updateAndGet(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, java.util.function.UnaryOperator<T> operator) {
    // Returns the new field value.
    Runtime.recordVirtualWrite(tthis);
    return tthis.updateAndGet(obj, operator);
  }

  public static <T, U> boolean atomicreferencefieldupdater$weakCompareAndSet(java.util.concurrent.atomic.AtomicReferenceFieldUpdater<U,T> tthis, U obj, T expected, T newValue) {
    // Compares with == and may fail spuriously.
    Runtime.recordVirtualWrite(tthis);
    return tthis.weakCompareAndSet(obj, expected, newValue);
  }

  /**
   * Sets the mark only when the current reference is expectedReference by ==; counted as a write
   * even on failure.
   */
  public static <T> boolean atomicmarkablereference$attemptMark(java.util.concurrent.atomic.AtomicMarkableReference<T> tthis, T expectedReference, boolean newMark) {
    Runtime.recordVirtualWrite(tthis);
    return tthis.attemptMark(expectedReference, newMark);
  }

  /**
   * Succeeds only when both the reference (by ==) and the mark match.
   */
  public static <T> boolean atomicmarkablereference$compareAndSet(java.util.concurrent.atomic.AtomicMarkableReference<T> tthis, T expectedReference, T newReference, boolean expectedMark, boolean newMark) {
    Runtime.recordVirtualWrite(tthis);
    return tthis.compareAndSet(expectedReference, newReference, expectedMark, newMark);
  }

  /**
   * The holder receives the current mark in slot 0, so it is reported as written alongside the
   * read of the reference.
   */
  public static <T> T atomicmarkablereference$get(java.util.concurrent.atomic.AtomicMarkableReference<T> tthis, boolean[] markHolder) {
    Runtime.recordVirtualRead(tthis);
    Runtime.recordVirtualWrite(markHolder);
    return tthis.get(markHolder);
  }

  /**
   * Reported as a read of the reference half.
   */
  public static <T> T atomicmarkablereferecen$getReference(java.util.concurrent.atomic.AtomicMarkableReference<T> tthis) {
    Runtime.recordVirtualRead(tthis);
    return tthis.getReference();
  }

  /**
   * Reported as a read of the mark half.
   */
  public static <T> boolean atomicmarkablereferecen$isMarked(java.util.concurrent.atomic.AtomicMarkableReference<T> tthis) {
    Runtime.recordVirtualRead(tthis);
    return tthis.isMarked();
  }

  /**
   * Sets both reference and mark unconditionally.
   */
  public static <T> void atomicmarkablereference$set(java.util.concurrent.atomic.AtomicMarkableReference<T> tthis, T newReference, boolean newMark) {
    Runtime.recordVirtualWrite(tthis);
    tthis.set(newReference, newMark);
  }

  /**
   * May fail spuriously.
   */
  public static <T> boolean atomicmarkablereference$weakCompareAndSet(java.util.concurrent.atomic.AtomicMarkableReference<T> tthis, T expectedReference, T newReference, boolean expectedMark, boolean newMark) {
    Runtime.recordVirtualWrite(tthis);
    return tthis.weakCompareAndSet(expectedReference, newReference, expectedMark, newMark);
  }

  /**
   * Sets the stamp only when the current reference is expectedReference by ==.
   */
  public static <T> boolean atomicstampedreference$attemptStamp(java.util.concurrent.atomic.AtomicStampedReference<T> tthis, T expectedReference, int newStamp) {
    Runtime.recordVirtualWrite(tthis);
    return tthis.attemptStamp(expectedReference, newStamp);
  }

  /**
   * Succeeds only when both reference and stamp match.
   */
  public static <T> boolean atomicstampedreference$compareAndSet(java.util.concurrent.atomic.AtomicStampedReference<T> tthis, T expectedReference, T newReference, int expectedStamp, int newStamp) {
    Runtime.recordVirtualWrite(tthis);
    return tthis.compareAndSet(expectedReference, newReference, expectedStamp, newStamp);
  }

  /**
   * The holder receives the current stamp in slot 0, so it is reported as written.
   */
  public static <T> T atomicstampedreference$get(java.util.concurrent.atomic.AtomicStampedReference<T> tthis, int[] stampHolder) {
    Runtime.recordVirtualRead(tthis);
    Runtime.recordVirtualWrite(stampHolder);
    return tthis.get(stampHolder);
  }

  /**
   * Reported as a read of the reference half.
   */
  public static <T> T atomicstampedreferecen$getReference(java.util.concurrent.atomic.AtomicStampedReference<T> tthis) {
    Runtime.recordVirtualRead(tthis);
    return tthis.getReference();
  }

  /**
   * Reported as a read of the stamp half.
   */
  public static <T> int atomicstampedreferecen$getStamp(java.util.concurrent.atomic.AtomicStampedReference<T> tthis) {
    Runtime.recordVirtualRead(tthis);
    return tthis.getStamp();
  }

  /**
   * Sets both reference and stamp unconditionally.
   */
  public static <T> void atomicstampedreference$set(java.util.concurrent.atomic.AtomicStampedReference<T> tthis, T newReference, int newStamp) {
    Runtime.recordVirtualWrite(tthis);
    tthis.set(newReference, newStamp);
  }

  /**
   * May fail spuriously.
   */
  public static <T> boolean atomicstampedreference$weakCompareAndSet(java.util.concurrent.atomic.AtomicStampedReference<T> tthis, T expectedReference, T newReference, int expectedStamp, int newStamp) {
    Runtime.recordVirtualWrite(tthis);
    return tthis.weakCompareAndSet(expectedReference, newReference, expectedStamp, newStamp);
  }

  public static void doubleaccumulator$accumulate(java.util.concurrent.atomic.DoubleAccumulator tthis, double value) {
    
    
    // Folds value into the accumulator using its function.
    Runtime.recordVirtualWrite(tthis);
    tthis.accumulate(value);
  }

  public static byte doubleaccumulator$byteValue(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    // Narrowing read of the current result.
    Runtime.recordVirtualRead(tthis);
    return tthis.byteValue();
  }

  public static double doubleaccumulator$doubleValue(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    // Reads the current result.
    Runtime.recordVirtualRead(tthis);
    return tthis.doubleValue();
  }

  public static float doubleaccumulator$floatValue(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    // Narrowing read of the current result.
    Runtime.recordVirtualRead(tthis);
    return tthis.floatValue();
  }

  public static double doubleaccumulator$get(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    // The result may miss updates made concurrently.
    Runtime.recordVirtualRead(tthis);
    return tthis.get();
  }

  public static double doubleaccumulator$getThenReset(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    // Returns the current result and resets to the identity, so it counts as a write.
    Runtime.recordVirtualWrite(tthis);
    return tthis.getThenReset();
  }

  public static int doubleaccumulator$intValue(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    // Narrowing read of the current result.
    Runtime.recordVirtualRead(tthis);
    return tthis.intValue();
  }

  public static long doubleaccumulator$longValue(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    // Narrowing read of the current result.
    Runtime.recordVirtualRead(tthis);
    return tthis.longValue();
  }

  public static void doubleaccumulator$reset(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    // Resets to the identity value the accumulator was built with.
    Runtime.recordVirtualWrite(tthis);
    tthis.reset();
  }

  public static short doubleaccumulator$shortValue(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    // Narrowing read of the current result.
    Runtime.recordVirtualRead(tthis);
    return tthis.shortValue();
  }

  public static String doubleaccumulator$toString(java.util.concurrent.atomic.DoubleAccumulator tthis) {
    // Prints the current result.
    Runtime.recordVirtualRead(tthis);
    return tthis.toString();
  }

  public static void longaccumulator$accumulate(java.util.concurrent.atomic.LongAccumulator tthis, long value) {
    
    
    // Folds value into the accumulator using its function.
    Runtime.recordVirtualWrite(tthis);
    tthis.accumulate(value);
  }

  public static byte longaccumulator$byteValue(java.util.concurrent.atomic.LongAccumulator tthis) {
    // Narrowing read of the current result.
    Runtime.recordVirtualRead(tthis);
    return tthis.byteValue();
  }

  public static double longaccumulator$doubleValue(java.util.concurrent.atomic.LongAccumulator tthis) {
    // Widening read of the current result.
    Runtime.recordVirtualRead(tthis);
    return tthis.doubleValue();
  }

  public static float longaccumulator$floatValue(java.util.concurrent.atomic.LongAccumulator tthis) {
    // Converts the current result to float.
    Runtime.recordVirtualRead(tthis);
    return tthis.floatValue();
  }

  public static long longaccumulator$get(java.util.concurrent.atomic.LongAccumulator tthis) {
    // The result may miss updates made concurrently.
    Runtime.recordVirtualRead(tthis);
    return tthis.get();
  }

  public static long longaccumulator$getThenReset(java.util.concurrent.atomic.LongAccumulator tthis) {
    // Returns the current result and resets to the identity.
    Runtime.recordVirtualWrite(tthis);
    return tthis.getThenReset();
  }

  public static int longaccumulator$intValue(java.util.concurrent.atomic.LongAccumulator tthis) {
    // Narrowing read of the current result.
    Runtime.recordVirtualRead(tthis);
    return tthis.intValue();
  }

  public static long longaccumulator$longValue(java.util.concurrent.atomic.LongAccumulator tthis) {
    // Same as get.
    Runtime.recordVirtualRead(tthis);
    return tthis.longValue();
  }

  public static void longaccumulator$reset(java.util.concurrent.atomic.LongAccumulator tthis) {
    // Resets to the identity value.
    Runtime.recordVirtualWrite(tthis);
    tthis.reset();
  }

  public static short longaccumulator$shortValue(java.util.concurrent.atomic.LongAccumulator tthis) {
    // Narrowing read of the current result.
    Runtime.recordVirtualRead(tthis);
    return tthis.shortValue();
  }

  public static String longaccumulator$toString(java.util.concurrent.atomic.LongAccumulator tthis) {
    // Prints the current result.
    Runtime.recordVirtualRead(tthis);
    return tthis.toString();
  }

  public static void doubleadder$add(java.util.concurrent.atomic.DoubleAdder tthis, double value) {
    
    
    // Adds value to the running sum.
    Runtime.recordVirtualWrite(tthis);
    tthis.add(value);
  }

  public static byte doubleadder$byteValue(java.util.concurrent.atomic.DoubleAdder tthis) {
    // Narrowing read of the sum.
    Runtime.recordVirtualRead(tthis);
    return tthis.byteValue();
  }

  public static double doubleadder$doubleValue(java.util.concurrent.atomic.DoubleAdder tthis) {
    // Same as sum.
    Runtime.recordVirtualRead(tthis);
    return tthis.doubleValue();
  }

  public static float doubleadder$floatValue(java.util.concurrent.atomic.DoubleAdder tthis) {
    // Narrowing read of the sum.
    Runtime.recordVirtualRead(tthis);
    return tthis.floatValue();
  }

  public static double doubleadder$sum(java.util.concurrent.atomic.DoubleAdder tthis) {
    // The sum is not an atomic snapshot while other threads add.
    Runtime.recordVirtualRead(tthis);
    return tthis.sum();
  }

  public static double doubleadder$sumThenReset(java.util.concurrent.atomic.DoubleAdder tthis) {
    // Returns the sum and resets to zero, so it counts as a write.
    Runtime.recordVirtualWrite(tthis);
    return tthis.sumThenReset();
  }

  public static int doubleadder$intValue(java.util.concurrent.atomic.DoubleAdder tthis) {
    // Narrowing read of the sum.
    Runtime.recordVirtualRead(tthis);
    return tthis.intValue();
  }

  public static long doubleadder$longValue(java.util.concurrent.atomic.DoubleAdder tthis) {
    // Narrowing read of the sum.
    Runtime.recordVirtualRead(tthis);
    return tthis.longValue();
  }

  public static void doubleadder$reset(java.util.concurrent.atomic.DoubleAdder tthis) {
    // Resets the sum to zero.
    Runtime.recordVirtualWrite(tthis);
    tthis.reset();
  }

  public static short doubleadder$shortValue(java.util.concurrent.atomic.DoubleAdder tthis) {
    // Narrowing read of the sum.
    Runtime.recordVirtualRead(tthis);
    return tthis.shortValue();
  }

  public static String doubleadder$toString(java.util.concurrent.atomic.DoubleAdder tthis) {
    // Prints the sum.
    Runtime.recordVirtualRead(tthis);
    return tthis.toString();
  }

  public static void longadder$add(java.util.concurrent.atomic.LongAdder tthis, long value) {
    
    
    // Adds value to the running sum.
    Runtime.recordVirtualWrite(tthis);
    tthis.add(value);
  }

  public static byte longadder$byteValue(java.util.concurrent.atomic.LongAdder tthis) {
    // Narrowing read of the sum.
    Runtime.recordVirtualRead(tthis);
    return tthis.byteValue();
  }

  public static double longadder$doubleValue(java.util.concurrent.atomic.LongAdder tthis) {
    // Widening read of the sum.
    Runtime.recordVirtualRead(tthis);
    return tthis.doubleValue();
  }

  public static float longadder$floatValue(java.util.concurrent.atomic.LongAdder tthis) {
    // Converts the sum to float.
    Runtime.recordVirtualRead(tthis);
    return tthis.floatValue();
  }

  public static long longadder$sum(java.util.concurrent.atomic.LongAdder tthis) {
    // The sum is not an atomic snapshot while other threads add.
    Runtime.recordVirtualRead(tthis);
    return tthis.sum();
  }

  public static long longadder$sumThenReset(java.util.concurrent.atomic.LongAdder tthis) {
    // Returns the sum and resets to zero.
    Runtime.recordVirtualWrite(tthis);
    return tthis.sumThenReset();
  }

  public static int longadder$intValue(java.util.concurrent.atomic.LongAdder tthis) {
    // Narrowing read of the sum.
    Runtime.recordVirtualRead(tthis);
    return tthis.intValue();
  }

  public static long longadder$longValue(java.util.concurrent.atomic.LongAdder tthis) {
    // Same as sum.
    Runtime.recordVirtualRead(tthis);
    return tthis.longValue();
  }

  public static void longadder$reset(java.util.concurrent.atomic.LongAdder tthis) {
    // Resets the sum to zero.
    Runtime.recordVirtualWrite(tthis);
    tthis.reset();
  }

  public static short longadder$shortValue(java.util.concurrent.atomic.LongAdder tthis) {
    // Narrowing read of the sum.
    Runtime.recordVirtualRead(tthis);
    return tthis.shortValue();
  }

  public static String longadder$toString(java.util.concurrent.atomic.LongAdder tthis) {
    // Prints the sum.
    Runtime.recordVirtualRead(tthis);
    return tthis.toString();
  }

  public static void longadder$increment(java.util.concurrent.atomic.LongAdder tthis) {
    // Same as add(1).
    Runtime.recordVirtualWrite(tthis);
    tthis.increment();
  }

  public static void longadder$decrement(java.util.concurrent.atomic.LongAdder tthis) {
    // Same as add(-1).
    Runtime.recordVirtualWrite(tthis);
    tthis.decrement();
  }

  public static StringWriter stringwriter$append(java.io.StringWriter tthis, char c) {
    // Only the writer is reported; a char has no identity to record.
    Runtime.recordVirtualWrite(tthis);
    return tthis.append(c);
  }

  public static StringWriter stringwriter$append(java.io.StringWriter tthis, CharSequence csq) {
    // csq is reported as read before the writer as written; a null csq appends the text null.
    Runtime.recordVirtualRead(csq);
    Runtime.recordVirtualWrite(tthis);
    return tthis.append(csq);
  }

  public static StringWriter stringwriter$append(java.io.StringWriter tthis, CharSequence csq, int start, int end) {
    // [start, end) selects from csq, so csq "abcdef" with 1 and 3 appends "bc".
    Runtime.recordVirtualRead(csq);
    Runtime.recordVirtualWrite(tthis);
    return tthis.append(csq, start, end);
  }

  public static void stringwriter$close(java.io.StringWriter tthis) throws java.io.IOException {
    // Nothing is reported; closing a StringWriter has no effect and it stays usable.
    tthis.close();
  }

  public static void stringwriter$flush(java.io.StringWriter tthis) {
    // Nothing is reported; flush has nothing to push out.
    tthis.flush();
  }

  public static StringBuffer stringwriter$getBuffer(java.io.StringWriter tthis) {
    Runtime.recordVirtualRead(tthis);
    // The buffer is the writer's own backing store, so it is aliased to the writer.
    return Runtime.recordVirtualAlias(tthis.getBuffer(),tthis);
  }

  public static String stringwriter$toString(java.io.StringWriter tthis) {
    // Returns the current contents as a String.
    Runtime.recordVirtualRead(tthis);
    return tthis.toString();
  }

  public static void stringwriter$write(java.io.StringWriter tthis, char[] chars) throws java.io.IOException {
    // chars is reported as read before the writer as written.
    Runtime.recordVirtualRead(chars);
    Runtime.recordVirtualWrite(tthis);
    tthis.write(chars);
  }

  public static void stringwriter$write(java.io.StringWriter tthis, char[] chars, int off, int len) {
    // Writes len chars of chars from off.
    Runtime.recordVirtualRead(chars);
    Runtime.recordVirtualWrite(tthis);
    tthis.write(chars, off, len);
  }

  public static void stringwriter$write(java.io.StringWriter tthis, int c) {
    // Only the low 16 bits of c are written, so 0x10041 writes the character A.
    Runtime.recordVirtualWrite(tthis);
    tthis.write(c);
  }

  public static void stringwriter$write(java.io.StringWriter tthis, String str) {
    // Only the writer is reported; the String is immutable.
    Runtime.recordVirtualWrite(tthis);
    tthis.write(str);
  }

  public static void stringwriter$write(java.io.StringWriter tthis, String str, int off, int len) {
    // Writes len chars of str from off.
    Runtime.recordVirtualWrite(tthis);
    tthis.write(str, off, len);
  }

  public static Writer writer$append(java.io.Writer tthis, char c) throws java.io.IOException{
    // Only the writer is reported.
    Runtime.recordVirtualWrite(tthis);
    return tthis.append(c);
  }

  public static Writer writer$append(java.io.Writer tthis, CharSequence csq) throws java.io.IOException{
    // Only the writer is reported; a null csq appends the text null.
    Runtime.recordVirtualWrite(tthis);
    return tthis.append(csq);
  }

  public static Writer writer$append(java.io.Writer tthis, CharSequence csq, int start, int end) throws java.io.IOException{
    // [start, end) selects from csq.
    Runtime.recordVirtualWrite(tthis);
    return tthis.append(csq, start, end);
  }

  public static void writer$close(java.io.Writer tthis) throws java.io.IOException{
    // Nothing is reported for closing.
    tthis.close();
  }

  public static void writer$flush(java.io.Writer tthis) throws java.io.IOException{
    // Nothing is reported for flushing.
    tthis.flush();
  }

  public static void writer$write(java.io.Writer tthis, char[] chars) throws java.io.IOException{
    // Only the writer is reported; chars is not.
    Runtime.recordVirtualWrite(tthis);
    tthis.write(chars);
  }

  public static void writer$write(java.io.Writer tthis, char[] chars, int off, int len) throws java.io.IOException{
    // Writes len chars from off.
    Runtime.recordVirtualWrite(tthis);
    tthis.write(chars, off, len);
  }

  public static void writer$write(java.io.Writer tthis, int c) throws java.io.IOException{
    // Only the low 16 bits of c are written.
    Runtime.recordVirtualWrite(tthis);
    tthis.write(c);
  }

  public static void writer$write(java.io.Writer tthis, String str) throws java.io.IOException{
    // Only the writer is reported.
    Runtime.recordVirtualWrite(tthis);
    tthis.write(str);
  }

  public static void writer$write(java.io.Writer tthis, String str, int off, int len) throws java.io.IOException{
    // Writes len chars of str from off.
    Runtime.recordVirtualWrite(tthis);
    tthis.write(str, off, len);
  }

  // The calling class is passed as the last argument and forwarded
  // along with both strings when two strings are compared
  @TakesCallingClass
  public static boolean object$equals(Object tthis, Object other, Class<?> callingclass)  {
    // A comparison with a non-String or null on either side is not reported; a null tthis then
    // throws NullPointerException in equals below.
    if (tthis instanceof String && other instanceof String) {
      Runtime.onStringEquals((String) tthis, (String) other, callingclass);
    }
    return tthis.equals(other);
  }

  public static Matcher pattern$matcher(Pattern pattern, CharSequence input) {
    // The pattern is recorded before the Matcher is created, and the input sequence as a regex
    // input, with whether the pattern finds a match in it.
    Runtime.recordPatternValue(pattern);
    Runtime.recordRegexInputForMatcher(pattern, input);
    // The Matcher is returned as is, and this wrapper records nothing about later find, matches or
    // group calls on it; for example Pattern "a+" over "caaat" would find "aaa" at index 1.
    return pattern.matcher(input);
  }

  /**
   * The class declares no static fields, so loading it runs no initialization beyond the class
   * itself.
   */
  public static void ensureLoaded() {
    // no-op; calling it forces this class to be loaded
  }
}
