package com.zalviren.cover.resolve;

import com.zalviren.tir.BlockResult;

/** Ranked candidate block result. */
public final class RankedValue implements Comparable {

  /** Possible replacement value. */
  public final BlockResult value;

  /** Ranking index. */
  private int rank;

  /** Creator of candidate value. */
  private final CandidateProvider provider;

  /** From value, rank and provider. */
  public RankedValue(BlockResult value, int rank, CandidateProvider provider) {
    this.value = value;
    this.rank = rank;
    this.provider = provider;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(value);
    sb.append(" provided by " + provider.getClass().getSimpleName());
    return sb.toString();
  }

  /**
   * Ordering uses rank alone, and equals is not overridden. A larger rank sorts later, so max
   * picks it. A non-RankedValue argument throws ClassCastException.
   */
  @Override
  public final int compareTo(Object other) {
    RankedValue ranked = (RankedValue) other;
    return Integer.compare(rank, ranked.rank);
  }
}
