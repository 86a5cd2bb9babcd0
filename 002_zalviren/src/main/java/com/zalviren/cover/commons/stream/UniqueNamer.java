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

import javax.annotation.Nullable;

/**
 * Provides unique, stable names given a stable stream of root names.
 */
public class UniqueNamer {
  /**
   * Helper base class for lazily-evaluated iterable zipping, e.g., when computing Cartesian
   * products of sets.
   */
  abstract static class ZipSpliterator<T1, T2, P> extends Spliterators.AbstractSpliterator<P> {
    private final Spliterator<T1> leftSpliterator;
    private final AtomicReference<T1> leftValue;
    private final Iterable<T2> rightIterable;
    private Spliterator<T2> rightSpliterator;
    private boolean hasLeft;

    ZipSpliterator(Spliterator<T1> left, Iterable<T2> right) {
      // The size is not known up front, so it is reported as Long.MAX_VALUE. Only characteristics
      // shared by both sides are kept, apart from the size characteristics and SORTED (the pairs
      // are not sorted), which are dropped.
      super(Long.MAX_VALUE, left.characteristics() & right.spliterator().characteristics()
          & ~(Spliterator.SIZED | Spliterator.SUBSIZED | Spliterator.SORTED));
      this.leftSpliterator = left;
      this.leftValue = new AtomicReference<>();
      // Primes the first left value. If left or right is empty, the zip yields nothing. The right
      // iterable is walked again for every left value, so it must be re-iterable.
      this.hasLeft = leftSpliterator.tryAdvance(leftValue::set) && right.iterator().hasNext();

      this.rightIterable = right;
      this.rightSpliterator = right.spliterator();
    }

    protected abstract P combine(T1 left, T2 right);

    @Override
    public boolean tryAdvance(Consumer<? super P> consumer) {
      if (!hasLeft) {
        // we're out of left values, we can't move forward
        return false;
      }

      // Emits the current left value with the next right value. The left value stays fixed until
      // right runs out.
      if (rightSpliterator.tryAdvance(o -> emit(consumer, o))) {
        // there was more right values, we advanced with that
        return true;
      }

      // we've reached the end of the right values, advance the left and reset the right
      hasLeft = leftSpliterator.tryAdvance(leftValue::set);
      if (!hasLeft) {
        return false;
      }

      // Right restarts from its beginning for each new left value.
      rightSpliterator = rightIterable.spliterator();
      return rightSpliterator.tryAdvance(o -> emit(consumer, o));
    }

    private void emit(Consumer<? super P> consumer, T2 o) {
      consumer.accept(combine(leftValue.get(), o));
    }
  }

  static final class PairZipSpliterator<T1, T2> extends ZipSpliterator<T1, T2, Pair<T1, T2>> {
    PairZipSpliterator(Spliterator<T1> left, Iterable<T2> right) {
      super(left, right);
    }

    @Override
    protected final Pair<T1, T2> combine(T1 left, T2 right) {
      return Pair.of(left, right);
    }
  }

  public static final class ListZipSpliterator<T> extends ZipSpliterator<List<T>, T, List<T>> {
    public ListZipSpliterator(Spliterator<List<T>> left, Iterable<T> right) {
      super(left, right);
    }

    @Override
    protected final List<T> combine(List<T> left, T right) {
      return CollectionUtils.append(left, right);
    }
  }

  /**
   * Yields every left and right pairing, with right varying fastest. zip([a, b], [1, 2]) gives
   * (a,1), (a,2), (b,1), (b,2).
   */
  public static <T1, T2> Stream<Pair<T1, T2>> zip(Iterable<T1> left, Iterable<T2> right) {
    return StreamSupport.stream(new PairZipSpliterator<>(left.spliterator(), right), false);
  }

  /**
   * Helper class for lazily-evaluated iterable element mapping, e.g., when initialising
   * Cartesian products of sets (which is equivalent to mapping out all 1-tuples from a set).
   */
  static final class MappingSpliterator<T1, T2> implements Spliterator<T2> {
    private final Spliterator<T1> source;
    private final Function<T1, T2> mapper;

    public MappingSpliterator(Spliterator<T1> source, Function<T1, T2> mapper) {
      this.source = source;
      this.mapper = mapper;
    }

    @Override
    public final boolean tryAdvance(Consumer<? super T2> consumer) {
      return source.tryAdvance(o -> consumer.accept(mapper.apply(o)));
    }

    @Override
    public final Spliterator<T2> trySplit() {
      // Splits the source and maps both halves with the same function. Returns null when the
      // source cannot split.
      return Optional.ofNullable(source.trySplit())
          .map(spliterator -> new MappingSpliterator<>(spliterator, mapper))
          .orElse(null);
    }

    @Override
    public final long estimateSize() {
      return source.estimateSize();
    }

    @Override
    public final int characteristics() {
      // The mapped values are not sorted by the source's order.
      return source.characteristics() & ~Spliterator.SORTED;
    }

    @Override
    public final long getExactSizeIfKnown() {
      return source.getExactSizeIfKnown();
    }
  }

  /** Computes the Cartesian product of a list of sets, e.g., product(a, b) == a x b. */
  public static <T> Stream<List<T>> product(Iterable<? extends Iterable<T>> sets) {
    // If any set is empty, the stream is empty. The last set varies fastest, so product([a, b],
    // [1, 2]) yields [a, 1], [a, 2], [b, 1], [b, 2].
    Iterator<? extends Iterable<T>> iterator = sets.iterator();
    Spliterator<List<T>> spliterator;
    if (!iterator.hasNext()) {
      // The product of zero sets is a single empty tuple, not an empty stream.
      spliterator = Collections.singletonList(Collections.<T>emptyList()).spliterator();
    } else {
      // Each element of the first set becomes a 1-tuple. Each later set extends every tuple by one
      // element and is re-iterated for each tuple.
      spliterator = new MappingSpliterator<>(iterator.next().spliterator(), Collections::singletonList);
      while (iterator.hasNext()) {
        spliterator = new ListZipSpliterator<>(spliterator, iterator.next());
      }
    }

    return StreamSupport.stream(spliterator, false);
  }

  /**
   * Keyed by the names handed out, not only by roots. The stored suffix is only where the search
   * starts.
   */
  private final Map<String, Integer> suffixCounts;
  private final Set<String> usedNames;

  public UniqueNamer() {
    this.suffixCounts = new LinkedHashMap<>();
    this.usedNames = new LinkedHashSet<>();
  }

  private static String appendSuffix(String name, @Nullable Integer suffix) {
    return suffix == null ? name : name + suffix;
  }

  private static Integer nextSuffix(@Nullable Integer suffix) {
    // Numbering starts at 2, so the second "x" becomes "x2" and "x1" is never produced.
    return suffix == null ? 2 : suffix + 1;
  }

  /** Generates a unique name that falls back on an appended number if needed. */
  public String uniqueName(String root) {
    // The loop skips any candidate already handed out, so names never repeat. For example, "x",
    // "x", "x" give "x", "x2", "x3", and a later root "x2" then gives "x23".
    Integer suffix = suffixCounts.getOrDefault(root, null);
    while (usedNames.contains(appendSuffix(root, suffix))) {
      suffix = nextSuffix(suffix);
    }

    String name = appendSuffix(root, suffix);
    usedNames.add(name);
    suffixCounts.put(name, nextSuffix(suffix));
    return name;
  }
}
