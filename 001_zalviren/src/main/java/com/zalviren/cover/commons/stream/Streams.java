package com.zalviren.cover.commons.stream;

import com.zalviren.cover.commons.adt.CollectionUtils;
import com.zalviren.cover.commons.adt.Pair;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

@SuppressWarnings("WeakerAccess")
public class Streams {

  /**
   * Yields every first element paired with every second element. The second iterable is iterated
   * again for each first element, so it must be re-iterable.
   */
  abstract static class PairingSpliterator<T1, T2, P>
      extends Spliterators.AbstractSpliterator<P> {

    private final Spliterator<T1> first;
    private final Iterable<T2> second;
    private final AtomicReference<T1> firstRef;
    private boolean hasCurrent;
    private Spliterator<T2> secondSpliterator;

    PairingSpliterator(Spliterator<T1> thisSpliterator, Iterable<T2> second) {
      // The size is unknown up front and pairs are not sorted; only characteristics common to both
      // sides are kept.
      super(
          Long.MAX_VALUE,
          thisSpliterator.characteristics() & second.spliterator().characteristics()
              & ~(Spliterator.SIZED | Spliterator.SUBSIZED | Spliterator.SORTED));

      this.first = thisSpliterator;
      this.firstRef = new AtomicReference<>();
      // The first element is pulled during construction. If either side is empty, nothing is ever
      // emitted.
      this.hasCurrent = this.first.tryAdvance(this.firstRef::set) && second.iterator().hasNext();

      this.second = second;
      this.secondSpliterator = second.spliterator();
    }

    protected abstract P combine(T1 t1, T2 t2);

    @Override
    public boolean tryAdvance(Consumer<? super P> action) {
      // Every element of the first argument is combined with every
      // element of the second argument.
      if (!hasCurrent) {
        // Either the first argument has become exhausted, or it
        // was already exhausted to begin with, or the second
        // argument was exhausted to begin with.
        return false;
      }

      // Reminder: we may assume that firstRef holds the current element
      // of the first argument; we maintain this invariant below.

      if (secondSpliterator.tryAdvance(t2 -> emit(action, t2))) {
        return true;
      }

      // The second argument is exhausted for the current element;
      // move on to the next element of the first argument.
      hasCurrent = first.tryAdvance(firstRef::set);
      if (!hasCurrent) {
        // The end of `first` was reached.
        return false;
      }

      // Start over with the second Spliterator.
      secondSpliterator = second.spliterator();
      // A fresh spliterator restarts the second iterable for the new first element.
      return secondSpliterator.tryAdvance(t2 -> emit(action, t2));
    }

    private void emit(Consumer<? super P> action, T2 second) {
      // firstRef always holds the first element currently being paired.
      action.accept(combine(firstRef.get(), second));
    }
  }

  /** Spliterator combining elements from the first stream one-by-one with the second. */
  static final class PairSpliterator<T1, T2> extends PairingSpliterator<T1, T2, Pair<T1, T2>> {

    PairSpliterator(Spliterator<T1> thisSpliterator, Iterable<T2> second) {
      super(thisSpliterator, second);
    }

    @Override
    protected final Pair<T1, T2> combine(T1 t1, T2 t2) {
      return Pair.of(t1, t2);
    }
  }

  /** Spliterator appending each element of the second iterable to each list of the first. */
  public static final class ListPairSpliterator<T>
      extends PairingSpliterator<List<T>, T, List<T>> {

    public ListPairSpliterator(Spliterator<List<T>> thisSpliterator, Iterable<T> second) {
      super(thisSpliterator, second);
    }

    @Override
    protected final List<T> combine(List<T> t1, T t2) {
      return CollectionUtils.append(t1, t2);
    }
  }

  /**
   * Return every pair of an element of the first iterable with an element of the second.
   */
  public static <T1, T2> Stream<Pair<T1, T2>> zip(Iterable<T1> t1, Iterable<T2> t2) {
    // Sequential and ordered by the first argument, e.g. zip([a,b],[1,2]) gives
    // (a,1),(a,2),(b,1),(b,2).
    return StreamSupport.stream(new PairSpliterator<>(t1.spliterator(), t2), false);
  }

  /**
   * Maps lazily and reports the source's size and characteristics unchanged, except SORTED.
   */
  static final class MappingSpliterator<T1, T2> implements Spliterator<T2> {

    private final Spliterator<T1> source;
    private final Function<T1, T2> mapper;

    public MappingSpliterator(Spliterator<T1> source, Function<T1, T2> mapper) {
      this.source = source;
      this.mapper = mapper;
    }

    @Override
    public final boolean tryAdvance(Consumer<? super T2> action) {
      return source.tryAdvance(t1 -> action.accept(mapper.apply(t1)));
    }

    @Override
    public final Spliterator<T2> trySplit() {
      // A null split from the source means no split here either.
      return Optional.ofNullable(source.trySplit())
          .map(left -> new MappingSpliterator<>(left, mapper))
          .orElse(null);
    }

    @Override
    public final long estimateSize() {
      return source.estimateSize();
    }

    @Override
    public final int characteristics() {
      return source.characteristics() & ~Spliterator.SORTED;
    }

    @Override
    public final long getExactSizeIfKnown() {
      return source.getExactSizeIfKnown();
    }
  }

  /**
   * Return a cartesian product as a stream.
   */
  public static <T> Stream<List<T>> cartesianProduct(Iterable<? extends Iterable<T>> iterables) {
    Spliterator<List<T>> result;

    // With no iterables the result is a single empty list. Otherwise the last iterable varies
    // fastest, e.g. [[1,2],[x,y]] gives [1,x],[1,y],[2,x],[2,y]. Any empty iterable makes the
    // stream empty.
    Iterator<? extends Iterable<T>> it = iterables.iterator();

    if (!it.hasNext()) {
      result = Collections.<List<T>>singletonList(Collections.emptyList()).spliterator();
    } else {
      Spliterator<T> spliterator = it.next().spliterator();
      // Wraps each element of the first iterable as a one-element list, the prefix for later
      // appends.
      result = new MappingSpliterator<>(spliterator, Collections::singletonList);

      while (it.hasNext()) {
        result = new ListPairSpliterator<>(result, it.next());
      }
    }

    return StreamSupport.stream(result, false);
  }

  // Generates unique names by adding a counter to the name on collision.
  private final Map<String, Integer> counts = new LinkedHashMap<>();
  private final Set<String> used = new LinkedHashSet<>();

  private static String suffixed(String prefix, Integer suffix) {
    // A null suffix means the bare name.
    if (suffix == null) {
      return prefix;
    }
    return prefix + suffix;
  }

  private static Integer nextCount(Integer currentCount) {
    // The first name we derive is prefix2, so the second is prefix3.
    return currentCount == null ? 2 : currentCount + 1;
  }

  /**
   * Repeated calls with "x" give "x", "x2", "x3". The loop skips names already handed out,
   * including ones requested directly.
   */
  public String unique(String name) {
    Integer count = counts.getOrDefault(name, null);
    while (used.contains(suffixed(name, count))) {
      count = nextCount(count);
    }
    String result = suffixed(name, count);
    used.add(result);
    counts.put(result, nextCount(count));
    return result;
  }
}
