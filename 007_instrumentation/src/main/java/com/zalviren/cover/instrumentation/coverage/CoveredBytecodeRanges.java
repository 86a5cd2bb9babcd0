/*
 * Records which bytecode indexes of one method were covered, as a list of ranges paired with the
 * method's highest bytecode index. The constructor fixes both values. Instances can be combined
 * with merge, tested for full coverage with isComplete, and compared by the set of indexes they
 * cover. Equality is stricter: it compares the range lists in order.
 */
package com.zalviren.cover.instrumentation.coverage;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps track of which bytecodes we know have been covered.
 *
 * <p>Knows the maximum index so it can verify that the coverage includes all indexes.
 */
public final class CoveredBytecodeRanges {

  /**
   * Highest bytecode index in the method, so the method has maximumBytecodeIndex + 1 bytecodes.
   */
  private final int maximumBytecodeIndex;
  private final Collection<BytecodeRange> coveredRanges;

  public final int getMaximumBytecodeIndex() {
    return maximumBytecodeIndex;
  }

  public final Collection<BytecodeRange> getCoveredRanges() {
    return coveredRanges;
  }

  public CoveredBytecodeRanges(int maximumBytecodeIndex, Collection<BytecodeRange> coveredRanges) {
    this.maximumBytecodeIndex = maximumBytecodeIndex;
    // Copies the given ranges into a new list and wraps it as unmodifiable, so later changes to
    // the caller's collection are not seen here.
    this.coveredRanges = Collections.unmodifiableList(coveredRanges.stream()
            .collect(Collectors.toList()));
  }

  @Override
  public final boolean equals(Object other) {
    // List equality depends on order, so the same ranges in a different order are not equal.
    return this == other
        || other instanceof CoveredBytecodeRanges
            && maximumBytecodeIndex == ((CoveredBytecodeRanges) other).maximumBytecodeIndex
            && coveredRanges.equals(((CoveredBytecodeRanges) other).coveredRanges);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(maximumBytecodeIndex, coveredRanges);
  }

  @Override
  public final String toString() {
    // Counts distinct covered indexes. For example, 3 indexes covered with a maximum index of 9
    // gives "03/10 bytecodes: ...".
    return String.format(
        "%02d/%02d bytecodes: %s",
        indexes().size(),
        maximumBytecodeIndex + 1,
        coveredRanges.stream()
            .map(BytecodeRange::toString)
            .collect(Collectors.joining(", ")));
  }

  private static final Comparator<? super BytecodeRange> SORT_BY_START_INDEX =
      Comparator.comparingInt(BytecodeRange::getStart);

  public static CoveredBytecodeRanges merge(
      CoveredBytecodeRanges range1, CoveredBytecodeRanges range2) {
    // Ranges from methods of different sizes cannot be combined.
    if (range1.maximumBytecodeIndex != range2.maximumBytecodeIndex) {
      throw new IllegalArgumentException("Maximum index mismatch in CoveredBytecodeRanges merge");
    }
    // A set drops ranges that appear in both inputs, but the order of the result is not kept.
    Set<BytecodeRange> mergedRanges = new HashSet<>();
    mergedRanges.addAll(range1.coveredRanges);
    mergedRanges.addAll(range2.coveredRanges);
    return new CoveredBytecodeRanges(range1.maximumBytecodeIndex, mergedRanges);
  }

  /** returns true if all instructions in the method were covered */
  public final boolean isComplete() {
    int max = -1;
    // Walks the ranges by start index and requires each one to begin right after the previous end.
    // For example, [0..3] then [4..7] with a maximum index of 7 is complete, but a gap (start 5
    // after end 3) returns false.
    for (BytecodeRange next : (Iterable<BytecodeRange>) () -> coveredRanges.stream()
                                           .sorted(SORT_BY_START_INDEX)
                                           .distinct()
                                           .iterator()) {
      if (next.getStart() == max + 1) {
        max = next.getEnd();
      } else {
        return false;
      }
    }
    // An empty range list leaves max at -1, so it is complete only if maximumBytecodeIndex is -1.
    return max == maximumBytecodeIndex;
  }

  public final Set<Integer> indexes() {
    Set<Integer> ret = new HashSet<>();
    for (BytecodeRange r : coveredRanges) {
      ret.addAll(r.indexes());
    }
    return ret;
  }

  /**
   * Compares covered indexes only; the maximum indexes of the two objects are not checked.
   */
  public final boolean contains(CoveredBytecodeRanges r) {
    return this.indexes().containsAll(r.indexes());
  }
}
