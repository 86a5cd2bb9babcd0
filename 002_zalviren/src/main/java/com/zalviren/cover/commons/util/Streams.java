package com.zalviren.cover.commons.util;

import com.zalviren.cover.commons.adt.Pair;

import java.util.Iterator;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

/**
 * Stream helpers; an instance also holds a fixed set of run options given at construction.
 */
public class Streams {

  static final class ZipSpliterator<T1, T2> extends Spliterators.AbstractSpliterator<Pair<T1, T2>> {
    private final Spliterator<T1> first;
    private final Spliterator<T2> second;
    private final AtomicReference<T1> current;

    ZipSpliterator(Spliterator<T1> first, Spliterator<T2> second) {
      // The size is the shorter estimate, and only characteristics shared by both sides are kept.
      super(
          Long.min(first.estimateSize(), second.estimateSize()),
          first.characteristics() & second.characteristics());
      this.first = first;
      this.second = second;
      current = new AtomicReference<>();
    }

    @Override
    public boolean tryAdvance(Consumer<? super Pair<T1, T2>> action) {
      // The holder lets the second lambda see the element taken from the first. If the first
      // yields an element but the second is exhausted, that element is consumed and dropped, and
      // zipping stops.
      return first.tryAdvance(current::set)
          && second.tryAdvance(second -> action.accept(Pair.of(current.get(), second)));
    }
  }

  /**
   * Spliterator pairing the elements found at the same index of two arrays, up to the
   * shorter array's length. Splitting halves the remaining index range.
   *
   * @param <T1> Type of elements in the first array
   * @param <T2> Type of elements in the second array
   */
  static final class ArrayPairSpliterator<T1, T2> implements Spliterator<Pair<T1, T2>> {

    private final T1[] firsts;
    private final T2[] seconds;
    private int index;
    private final int end;

    private ArrayPairSpliterator(T1[] firsts, T2[] seconds, int index, int end) {
      this.firsts = firsts;
      this.seconds = seconds;
      this.index = index;
      this.end = end;
    }

    /**
     * Creates a new pair Spliterator from the two arrays, the produced
     * stream length is the {@link Integer#min(int, int)} of the first
     * and second arrays lengths.
     *
     * @param firsts First array
     * @param seconds Second array
     */
    public ArrayPairSpliterator(T1[] firsts, T2[] seconds) {
      // Pairs beyond the shorter array are never produced, e.g. lengths 3 and 5 give 3 pairs.
      this(firsts, seconds, 0, Integer.min(firsts.length, seconds.length));
    }

    @Override
    public boolean tryAdvance(Consumer<? super Pair<T1, T2>> action) {
      if (index < end) {
        consumeNext(action);
        return true;
      } else {
        return false;
      }
    }

    private void consumeNext(Consumer<? super Pair<T1, T2>> action) {
      // The index advances only after the action returns, so an action that throws leaves the pair
      // to be produced again.
      action.accept(Pair.of(firsts[index], seconds[index]));
      index++;
    }

    @Override
    public Spliterator<Pair<T1, T2>> trySplit() {
      int available = end - index;
      // A single remaining pair is not worth splitting.
      if (available < 2) return null;
      int start = this.index;
      // This spliterator keeps the upper half and returns the prefix, as ORDERED requires.
      // Example: index 0, end 10 returns 0..5 and keeps 5..10.
      this.index = (start + end) / 2;
      return new ArrayPairSpliterator<>(firsts, seconds, start, index);
    }

    @Override
    public long estimateSize() {
      // Exact, because the range is fixed by index and end.
      return end - index;
    }

    @Override
    public int characteristics() {
      return ORDERED | SIZED | SUBSIZED;
    }

    @Override
    public void forEachRemaining(Consumer<? super Pair<T1, T2>> action) {
      while (index < end) {
        consumeNext(action);
      }
    }

    @Override
    public long getExactSizeIfKnown() {
      return estimateSize();
    }
  }

  /**
   * Create a pairing stream from the input arrays, pairing the elements found at the same index.
   *
   * @param firsts First part of the streaming pairs to be produced by the resulting stream
   * @param seconds Second part of the streaming pairs to be produced by the resulting stream
   * @param <T1> Element type for the first array
   * @param <T2> Element type for the second array
   * @return Returns a stream of paired elements of length {@link Integer#min(int, int)} of the
   *     input array lengths
   */
  public static <T1, T2> Stream<Pair<T1, T2>> zipArrays(T1[] firsts, T2[] seconds) {
    // Sequential by default; parallel use relies on trySplit.
    return StreamSupport.stream(new ArrayPairSpliterator<>(firsts, seconds), false);
  }

  public static <T1, T2> Stream<Pair<T1, T2>> zip(Stream<T1> firsts, Stream<T2> seconds) {
    return StreamSupport.stream(new ZipSpliterator<>(firsts.spliterator(), seconds.spliterator()), false);
  }

  /**
   * Every method consumes the same stream, so the Iterable can be traversed only once; a second
   * traversal throws IllegalStateException.
   */
  public static <T> Iterable<T> asIterable(Stream<T> stream) {
    return new Iterable<T>() {
      @Override
      public Iterator<T> iterator() {
        return stream.iterator();
      }

      @Override
      public void forEach(Consumer<? super T> action) {
        stream.forEach(action);
      }

      @Override
      public Spliterator<T> spliterator() {
        return stream.spliterator();
      }
    };
  }

  public static <T> Stream<T> streamOfOptional(Optional<T> optional) {
    // Empty Optional gives an empty stream, otherwise a one-element stream.
    return optional.map(Stream::of).orElse(Stream.empty());
  }

  public static <T> Stream<T> streamOfNullable(@Nullable T element) {
    if (element == null) {
      return Stream.empty();
    }
    return Stream.of(element);
  }

  /**
   * Parameters map onto fields with different names: cut to name, testClass to path, failSafe to
   * failFast, timer to timed and report to reportEnabled.
   */
  public Streams(
      String cut,
      String testClass,
      boolean verbose,
      boolean failSafe,
      boolean skipTests,
      boolean coverage,
      boolean parallel,
      boolean dryRun,
      boolean debug,
      boolean timer,
      boolean report,
      boolean strict) {
    this.name = cut;
    this.path = testClass;
    this.verbose = verbose;
    this.failFast = failSafe;
    this.skipTests = skipTests;
    this.timed = timer;
    this.reportEnabled = report;
    this.strict = strict;
    this.coverage = coverage;
    this.parallel = parallel;
    this.dryRun = dryRun;
    this.debug = debug;
  }

  public final String name;
  public final String path;
  public final boolean verbose;
  public final boolean failFast;
  public final boolean coverage;
  public final boolean parallel;
  public final boolean skipTests;
  public final boolean dryRun;
  public final boolean debug;
  public final boolean timed;
  public final boolean reportEnabled;
  public final boolean strict;
}
