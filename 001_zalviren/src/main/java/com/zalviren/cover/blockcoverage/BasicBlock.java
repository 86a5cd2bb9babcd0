/*
 * Holds the bytecode ranges recorded for one method and that method's last bytecode index. It
 * compares by both values, and flattens the ranges into a set of indices that it counts and
 * prints.
 */
package com.zalviren.cover.blockcoverage;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Contains a set of instructions in a method but not necessarily contiguous instructions.
 *
 * <p>For example: if statements contain multiple basic blocks in the same method.
 */
public final class BasicBlock {
  /**
   * Highest bytecode index of the method, so endIndex + 1 is the method's bytecode count used as
   * the denominator in toString.
   */
  private final int endIndex;
  private final Collection<BlockRange> ranges;

  public final int getEndIndex() {
    return endIndex;
  }

  public BasicBlock(final int endIndex, final Collection<BlockRange> ranges) {
    this.endIndex = endIndex;
    // Collecting into a new list and wrapping it keeps later changes to the caller's collection
    // out of equals and hashCode, and keeps the caller's order.
    this.ranges = Collections.unmodifiableList(ranges.stream().collect(Collectors.toList()));
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof BasicBlock)) {
      return false;
    }
    BasicBlock rhs = (BasicBlock) obj;
    return endIndex == rhs.endIndex && ranges.equals(rhs.ranges);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(endIndex, ranges);
  }

  @Override
  public final String toString() {
    // Ranges 0-2 and 5-5 with endIndex 9 print as "04/10 bytecodes: 0-2, 5-5".
    return String.format(
        "%02d/%02d bytecodes: %s",
        getIndices().size(), endIndex + 1,
        ranges.stream().map(BlockRange::toString).collect(Collectors.joining(", ")));
  }

  /**
   * The set drops indices that overlapping ranges share, so ranges 0-3 and 2-4 count 5 indices,
   * not 8.
   */
  public final Set<Integer> getIndices() {
    Set<Integer> results = new LinkedHashSet<>();
    for (BlockRange r : ranges) {
      results.addAll(r.toIndexSet());
    }
    return results;
  }

  private Iterator<BlockRange> rangeIterator() {
    return ranges
        .stream()
        .sorted(BY_START)
        .distinct()
        .iterator();
  }

  private static final Comparator<? super BlockRange> BY_START =
      Comparator.comparingInt(BlockRange::getStart);
}
