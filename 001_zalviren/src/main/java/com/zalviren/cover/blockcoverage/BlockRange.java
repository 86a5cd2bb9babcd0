package com.zalviren.cover.blockcoverage;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Describes a contiguous range of bytecodes in a single basic block of methods
 */
public final class BlockRange {
  private final int start;
  private final int end;

  public final int getStart() {
    return start;
  }

  public final int getEnd() {
    return end;
  }

  /**
   * Only checked when assertions are enabled. start == end is a one-instruction block.
   */
  public BlockRange(final int start, final int end) {
    // ensure that the list of instructions for each block is nonempty and in ascending order
    assert (start <= end) : "start must come before end";
    this.start = start;
    this.end = end;
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof BlockRange)) {
      return false;
    }
    BlockRange rhs = (BlockRange) obj;
    // Equal ranges cover exactly the same inclusive indices.
    return (start == rhs.start) && (end == rhs.end);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(start, end);
  }

  @Override
  public final String toString() {
    // For example, "4-6".
    return String.format("%d-%d", start, end);
  }

  /**
   * Both ends inclusive and ascending: 4-6 gives {4, 5, 6}.
   */
  public final Set<Integer> toIndexSet() {
    Set<Integer> results = new LinkedHashSet<>();
    for (int i = start; i <= end; ++i) {
      results.add(i);
    }
    return results;
  }
}
