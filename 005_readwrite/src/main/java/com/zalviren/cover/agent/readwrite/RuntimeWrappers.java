package com.zalviren.cover.agent.readwrite;

import java.io.IOException;

/*
 * Static wrapper methods for Appendable, Iterable, Readable, StringBuffer, StringBuilder, String,
 * ThreadLocal and Iterator calls. Most of them report the read or write to Runtime before
 * delegating to the wrapped object.
 */
public final class RuntimeWrappers {
  // no instances
  private RuntimeWrappers() {}

  /**
   * Every recording wrapper records before delegating. If the delegated call then throws, such as
   * an IOException or an index error, the access has still been recorded.
   */
  public static java.lang.Appendable appendable$append(java.lang.Appendable wrapped, char c)
      throws IOException {
    // If wrapped is null, the delegated call below throws NullPointerException once this recording
    // call returns.
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(c);
  }

  public static java.lang.Appendable appendable$append(
      java.lang.Appendable wrapped, CharSequence csq) throws IOException {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(csq);
  }

  public static java.lang.Appendable appendable$append(
      java.lang.Appendable wrapped, CharSequence csq, int start, int end) throws IOException {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(csq, start, end);
  }

  /**
   * An iterator pulled from an Iterable is tied back to its source, so later reads through the
   * iterator can be attributed to the collection.
   */
  public static <T> java.util.Iterator<T> iterable$iterator(java.lang.Iterable<T> wrapped) {
    Runtime.recordVirtualRead(wrapped);
    // The caller gets whatever recordVirtualAlias returns, not the raw result of iterator(). Keep
    // the return statement routed through it.
    return Runtime.recordVirtualAlias(wrapped.iterator(), wrapped);
  }

  /**
   * The read is recorded once, before any element is visited. Per-element work done by the action
   * is not recorded here.
   */
  public static <T> void iterable$forEach(
      java.lang.Iterable<T> wrapped, java.util.function.Consumer<? super T> action) {
    Runtime.recordVirtualRead(wrapped);
    wrapped.forEach(action);
  }

  /**
   * The spliterator is returned without an alias, so reads made through it later are not linked
   * back to the Iterable.
   */
  public static <T> java.util.Spliterator<T> iterable$spliterator(java.lang.Iterable<T> wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.spliterator();
  }

  public static int readable$read(java.lang.Readable wrapped, java.nio.CharBuffer cb)
      throws IOException {
    Runtime.recordVirtualRead(cb);
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.read(cb);
  }

  /**
   * Appending a CharSequence reads its characters, so the argument is recorded as a read as well
   * as the buffer as a write.
   */
  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, CharSequence s) {
    Runtime.recordVirtualWrite(wrapped);
    Runtime.recordVirtualRead(s);
    return wrapped.append(s);
  }

  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, CharSequence s, int start, int end) {
    Runtime.recordVirtualWrite(wrapped);
    Runtime.recordVirtualRead(s);
    return wrapped.append(s, start, end);
  }

  public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer wrapped, char c) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(c);
  }

  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, boolean b) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(b);
  }

  public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer wrapped, int i) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(i);
  }

  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, char[] str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(str);
  }

  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, char[] str, int offset, int len) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(str, offset, len);
  }

  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, float f) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(f);
  }

  public static java.lang.StringBuffer stringbuffer$append(java.lang.StringBuffer wrapped, long l) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(l);
  }

  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, double d) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(d);
  }

  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, Object obj) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(obj);
  }

  /**
   * A String argument is not recorded as a read, unlike the CharSequence and StringBuffer
   * overloads.
   */
  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, String str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(str);
  }

  /**
   * The source buffer's contents are read, so it is recorded as a read alongside the write to this
   * buffer.
   */
  public static java.lang.StringBuffer stringbuffer$append(
      java.lang.StringBuffer wrapped, java.lang.StringBuffer sb) {
    Runtime.recordVirtualRead(sb);
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(sb);
  }

  public static java.lang.StringBuffer stringbuffer$appendCodePoint(
      java.lang.StringBuffer wrapped, int codePoint) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.appendCodePoint(codePoint);
  }

  /**
   * Capacity calls record nothing. Only the StringBuffer calls that read or change its characters
   * are recorded in this class.
   */
  public static int stringbuffer$capacity(java.lang.StringBuffer wrapped) {
    return wrapped.capacity();
  }

  /**
   * An out-of-range index still leaves a recorded read, because recording happens before charAt
   * throws.
   */
  public static char stringbuffer$charAt(java.lang.StringBuffer wrapped, int i) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.charAt(i);
  }

  public static int stringbuffer$codePointBefore(java.lang.StringBuffer wrapped, int index) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.codePointBefore(index);
  }

  public static int stringbuffer$codePointAt(java.lang.StringBuffer wrapped, int index) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.codePointAt(index);
  }

  public static int stringbuffer$codePointCount(
      java.lang.StringBuffer wrapped, int beginIndex, int endIndex) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.codePointCount(beginIndex, endIndex);
  }

  /**
   * Recorded as a write even when start equals end and nothing is removed.
   */
  public static java.lang.StringBuffer stringbuffer$delete(
      java.lang.StringBuffer wrapped, int start, int end) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.delete(start, end);
  }

  public static java.lang.StringBuffer stringbuffer$deleteCharAt(
      java.lang.StringBuffer wrapped, int index) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.deleteCharAt(index);
  }

  /**
   * Like capacity, this records nothing, even though it can reallocate the internal array.
   */
  public static void stringbuffer$ensureCapacity(java.lang.StringBuffer wrapped, int minimumCapacity) {
    wrapped.ensureCapacity(minimumCapacity);
  }

  /**
   * Copying out of the buffer reads it and writes the destination array. Both are recorded, the
   * array as its own object.
   */
  public static void stringbuffer$getChars(
      java.lang.StringBuffer wrapped, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
    Runtime.recordVirtualRead(wrapped);
    Runtime.recordVirtualWrite(dst);
    wrapped.getChars(srcBegin, srcEnd, dst, dstBegin);
  }

  public static int stringbuffer$indexOf(java.lang.StringBuffer wrapped, String str) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.indexOf(str);
  }

  public static int stringbuffer$indexOf(java.lang.StringBuffer wrapped, String str, int fromIndex) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.indexOf(str, fromIndex);
  }

  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, boolean b) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, b);
  }

  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, char c) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, c);
  }

  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, char[] str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, str);
  }

  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int index, char[] str, int offset, int len) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(index, str, offset, len);
  }

  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int dstOffset, CharSequence s) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(dstOffset, s);
  }

  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int dstOffset, CharSequence s, int start, int end) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(dstOffset, s, start, end);
  }

  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, double d) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, d);
  }

  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, float f) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, f);
  }

  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, int i) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, i);
  }

  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, long l) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, l);
  }

  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, Object obj) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, obj);
  }

  public static java.lang.StringBuffer stringbuffer$insert(
      java.lang.StringBuffer wrapped, int offset, String str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, str);
  }

  public static int stringbuffer$lastIndexOf(java.lang.StringBuffer wrapped, String str) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.lastIndexOf(str);
  }

  public static int stringbuffer$lastIndexOf(
      java.lang.StringBuffer wrapped, String str, int fromIndex) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.lastIndexOf(str, fromIndex);
  }

  public static int stringbuffer$length(java.lang.StringBuffer wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.length();
  }

  public static int stringbuffer$offsetByCodePoints(
      java.lang.StringBuffer wrapped, int index, int codePointOffset) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.offsetByCodePoints(index, codePointOffset);
  }

  public static java.lang.StringBuffer stringbuffer$replace(
      java.lang.StringBuffer wrapped, int start, int end, String str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.replace(start, end, str);
  }

  /**
   * reverse rewrites every character in place, so it is a write on the same object it returns.
   */
  public static java.lang.StringBuffer stringbuffer$reverse(java.lang.StringBuffer wrapped) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.reverse();
  }

  public static void stringbuffer$setCharAt(java.lang.StringBuffer wrapped, int index, char ch) {
    Runtime.recordVirtualWrite(wrapped);
    wrapped.setCharAt(index, ch);
  }

  /**
   * setLength is a write whether it truncates or pads with zero chars.
   */
  public static void stringbuffer$setLength(java.lang.StringBuffer wrapped, int newLength) {
    Runtime.recordVirtualWrite(wrapped);
    wrapped.setLength(newLength);
  }

  /**
   * The returned sequence is not aliased to the buffer, unlike iterable$iterator. Reads of the
   * result are not linked back.
   */
  public static java.lang.CharSequence stringbuffer$subSequence(
      java.lang.StringBuffer wrapped, int start, int end) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.subSequence(start, end);
  }

  public static java.lang.String stringbuffer$substring(java.lang.StringBuffer wrapped, int start) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.substring(start);
  }

  public static java.lang.String stringbuffer$substring(
      java.lang.StringBuffer wrapped, int start, int end) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.substring(start, end);
  }

  /**
   * toString is a read because it copies the current contents; later changes to the buffer do not
   * reach the returned String.
   */
  public static java.lang.String stringbuffer$toString(java.lang.StringBuffer wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.toString();
  }

  /**
   * Not recorded, for the same reason as capacity and ensureCapacity.
   */
  public static void stringbuffer$trimToSize(java.lang.StringBuffer wrapped) {
    wrapped.trimToSize();
  }

  /**
   * The read is recorded when the stream is created. Streams are lazy, so traversal happens later
   * and is not recorded here.
   */
  public static java.util.stream.IntStream stringbuffer$chars(java.lang.StringBuffer wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.chars();
  }

  public static java.util.stream.IntStream stringbuffer$codePoints(java.lang.StringBuffer wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.codePoints();
  }

  public static java.lang.StringBuilder stringbuffer$append(
      java.lang.StringBuilder wrapped, CharSequence s) {
    Runtime.recordVirtualWrite(wrapped);
    Runtime.recordVirtualRead(s);
    return wrapped.append(s);
  }

  public static java.lang.StringBuilder stringbuffer$append(
      java.lang.StringBuilder wrapped, CharSequence s, int start, int end) {
    Runtime.recordVirtualWrite(wrapped);
    Runtime.recordVirtualRead(s);
    return wrapped.append(s, start, end);
  }

  public static java.lang.StringBuilder stringbuffer$append(java.lang.StringBuilder wrapped, char c) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(c);
  }

  public static void stringbuffer$getChars(
      java.lang.StringBuilder wrapped, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
    Runtime.recordVirtualRead(wrapped);
    Runtime.recordVirtualWrite(dst);
    wrapped.getChars(srcBegin, srcEnd, dst, dstBegin);
  }

  /**
   * The StringBuilder wrappers mirror the StringBuffer ones call for call, with the same
   * read/write classification.
   */
  public static java.lang.StringBuilder stringbuilder$append(
      java.lang.StringBuilder wrapped, boolean b) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(b);
  }

  public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder wrapped, int i) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(i);
  }

  public static java.lang.StringBuilder stringbuilder$append(
      java.lang.StringBuilder wrapped, char[] str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(str);
  }

  public static java.lang.StringBuilder stringbuilder$append(
      java.lang.StringBuilder wrapped, char[] str, int offset, int len) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(str, offset, len);
  }

  public static java.lang.StringBuilder stringbuilder$append(
      java.lang.StringBuilder wrapped, float f) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(f);
  }

  public static java.lang.StringBuilder stringbuilder$append(java.lang.StringBuilder wrapped, long l) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(l);
  }

  public static java.lang.StringBuilder stringbuilder$append(
      java.lang.StringBuilder wrapped, double d) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(d);
  }

  public static java.lang.StringBuilder stringbuilder$append(
      java.lang.StringBuilder wrapped, Object obj) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(obj);
  }

  public static java.lang.StringBuilder stringbuilder$append(
      java.lang.StringBuilder wrapped, String str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(str);
  }

  /**
   * As in the StringBuffer overload, the source buffer is recorded as read before the builder is
   * recorded as written.
   */
  public static java.lang.StringBuilder stringbuilder$append(
      java.lang.StringBuilder wrapped, java.lang.StringBuffer sb) {
    Runtime.recordVirtualRead(sb);
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.append(sb);
  }

  public static java.lang.StringBuilder stringbuilder$appendCodePoint(
      java.lang.StringBuilder wrapped, int codePoint) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.appendCodePoint(codePoint);
  }

  /**
   * Capacity calls on a builder record nothing, matching the StringBuffer wrappers.
   */
  public static int stringbuilder$capacity(java.lang.StringBuilder wrapped) {
    return wrapped.capacity();
  }

  public static char stringbuilder$charAt(java.lang.StringBuilder wrapped, int i) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.charAt(i);
  }

  public static int stringbuilder$codePointBefore(java.lang.StringBuilder wrapped, int index) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.codePointBefore(index);
  }

  public static int stringbuilder$codePointAt(java.lang.StringBuilder wrapped, int index) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.codePointAt(index);
  }

  public static int stringbuilder$codePointCount(
      java.lang.StringBuilder wrapped, int beginIndex, int endIndex) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.codePointCount(beginIndex, endIndex);
  }

  public static java.lang.StringBuilder stringbuilder$delete(
      java.lang.StringBuilder wrapped, int start, int end) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.delete(start, end);
  }

  public static java.lang.StringBuilder stringbuilder$deleteCharAt(
      java.lang.StringBuilder wrapped, int index) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.deleteCharAt(index);
  }

  /**
   * No recording, as with the StringBuffer version.
   */
  public static void stringbuilder$ensureCapacity(java.lang.StringBuilder wrapped, int minimumCapacity) {
    wrapped.ensureCapacity(minimumCapacity);
  }

  public static int stringbuilder$indexOf(java.lang.StringBuilder wrapped, String str) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.indexOf(str);
  }

  public static int stringbuilder$indexOf(java.lang.StringBuilder wrapped, String str, int fromIndex) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.indexOf(str, fromIndex);
  }

  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, boolean b) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, b);
  }

  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, char c) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, c);
  }

  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, char[] str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, str);
  }

  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int index, char[] str, int offset, int len) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(index, str, offset, len);
  }

  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int dstOffset, CharSequence s) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(dstOffset, s);
  }

  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int dstOffset, CharSequence s, int start, int end) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(dstOffset, s, start, end);
  }

  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, double d) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, d);
  }

  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, float f) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, f);
  }

  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, int i) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, i);
  }

  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, long l) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, l);
  }

  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, Object obj) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, obj);
  }

  public static java.lang.StringBuilder stringbuilder$insert(
      java.lang.StringBuilder wrapped, int offset, String str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.insert(offset, str);
  }

  public static int stringbuilder$lastIndexOf(java.lang.StringBuilder wrapped, String str) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.lastIndexOf(str);
  }

  public static int stringbuilder$lastIndexOf(
      java.lang.StringBuilder wrapped, String str, int fromIndex) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.lastIndexOf(str, fromIndex);
  }

  public static int stringbuilder$length(java.lang.StringBuilder wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.length();
  }

  public static int stringbuilder$offsetByCodePoints(
      java.lang.StringBuilder wrapped, int index, int codePointOffset) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.offsetByCodePoints(index, codePointOffset);
  }

  public static java.lang.StringBuilder stringbuilder$replace(
      java.lang.StringBuilder wrapped, int start, int end, String str) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.replace(start, end, str);
  }

  public static java.lang.StringBuilder stringbuilder$reverse(java.lang.StringBuilder wrapped) {
    Runtime.recordVirtualWrite(wrapped);
    return wrapped.reverse();
  }

  public static void stringbuilder$setCharAt(java.lang.StringBuilder wrapped, int index, char ch) {
    Runtime.recordVirtualWrite(wrapped);
    wrapped.setCharAt(index, ch);
  }

  public static void stringbuilder$setLength(java.lang.StringBuilder wrapped, int newLength) {
    Runtime.recordVirtualWrite(wrapped);
    wrapped.setLength(newLength);
  }

  /**
   * The result is not aliased to the builder, so reads through it are not traced back.
   */
  public static java.lang.CharSequence stringbuilder$subSequence(
      java.lang.StringBuilder wrapped, int start, int end) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.subSequence(start, end);
  }

  public static java.lang.String stringbuilder$substring(java.lang.StringBuilder wrapped, int start) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.substring(start);
  }

  public static java.lang.String stringbuilder$substring(
      java.lang.StringBuilder wrapped, int start, int end) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.substring(start, end);
  }

  public static java.lang.String stringbuilder$toString(java.lang.StringBuilder wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.toString();
  }

  /**
   * No recording, as with the StringBuffer version.
   */
  public static void stringbuilder$trimToSize(java.lang.StringBuilder wrapped) {
    wrapped.trimToSize();
  }

  /**
   * The read is recorded at stream creation only, as in stringbuffer$chars.
   */
  public static java.util.stream.IntStream stringbuilder$chars(java.lang.StringBuilder wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.chars();
  }

  public static java.util.stream.IntStream stringbuilder$codePoints(java.lang.StringBuilder wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.codePoints();
  }

  /**
   * Reports the comparison only when the argument is a String. A null argument fails instanceof,
   * so it is never reported. The result always comes from String.equals, so reporting cannot
   * change what the caller sees.
   */
  @TakesCallingClass
  public static boolean string$equals(String wrapped, Object obj, Class<?> caller) {
    if (obj instanceof String) {
      // The calling class is passed through so the report can be tied to the code doing the
      // comparison, not to this wrapper.
      Runtime.onStringEquals(wrapped, (String) obj, caller);
    }
    return wrapped.equals(obj);
  }

  public static boolean string$matches(String wrapped, String regex) {
    // The regex is recorded before it is compiled, so a pattern that makes matches throw
    // PatternSyntaxException is still recorded. The subject string is not recorded.
    Runtime.recordPatternValue(regex);
    return wrapped.matches(regex);
  }

  public static String string$replaceFirst(String wrapped, String regex, String replacement) {
    // Only the regex is recorded. The replacement string is passed through unrecorded, even though
    // it can hold group references.
    Runtime.recordPatternValue(regex);
    return wrapped.replaceFirst(regex, replacement);
  }

  public static String string$replaceAll(String wrapped, String regex, String replacement) {
    Runtime.recordPatternValue(regex);
    return wrapped.replaceAll(regex, replacement);
  }

  /**
   * ThreadLocal access counts as a read or write of the ThreadLocal object itself, not of the
   * per-thread value it holds.
   */
  public static <T> T threadlocal$get(java.lang.ThreadLocal<T> wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.get();
  }

  public static <T> void threadlocal$set(java.lang.ThreadLocal<T> wrapped, T value) {
    Runtime.recordVirtualWrite(wrapped);
    wrapped.set(value);
  }

  /**
   * remove is a write because a later get may return the initial value rather than the stored one.
   */
  public static <T> void threadlocal$remove(java.lang.ThreadLocal<T> wrapped) {
    Runtime.recordVirtualWrite(wrapped);
    wrapped.remove();
  }

  /**
   * One read is recorded for the whole remaining traversal, however many elements are left,
   * including none.
   */
  public static <T> void iterator$forEachRemaining(
      java.util.Iterator<T> wrapped, java.util.function.Consumer<? super T> action) {
    Runtime.recordVirtualRead(wrapped);
    wrapped.forEachRemaining(action);
  }

  /**
   * hasNext records nothing. Reads through an iterator are recorded only by next and
   * forEachRemaining.
   */
  public static <T> boolean iterator$hasNext(java.util.Iterator<T> wrapped) {
    return wrapped.hasNext();
  }

  /**
   * The read is recorded even when next throws NoSuchElementException on an exhausted iterator,
   * because recording comes first.
   */
  public static <T> T iterator$next(java.util.Iterator<T> wrapped) {
    Runtime.recordVirtualRead(wrapped);
    return wrapped.next();
  }
}
