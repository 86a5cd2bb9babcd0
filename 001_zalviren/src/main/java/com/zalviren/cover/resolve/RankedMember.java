package com.zalviren.cover.resolve;

import com.zalviren.tir.BlockResult;

/** Ranked member candidate block result. */
public final class RankedMember implements Comparable {

  /** Possible replacement value. */
  public final BlockResult member;

  /** Ranking index. */
  public final int rank;

  /** Creator of candidate value. */
  private final MemberProvider provider;

  /** From member block and provider. */
  public RankedMember(BlockResult member, int rank, MemberProvider provider) {
    this.member = member;
    this.rank = rank;
    this.provider = provider;
  }

  /** Get member block result. */
  public final BlockResult getMember() {
    return member;
  }

  /**
   * Get copy of current ranked member with updated rank.
   *
   * @param rank value for new ranked member
   * @return new ranked member
   */
  public final RankedMember withRank(int rank) {
    // The copy has the same member, so it is equal to this one and has the same hash code.
    return new RankedMember(member, rank, provider);
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(member);
    sb.append(", rank " + rank);
    sb.append(" provided by " + provider.getClass().getSimpleName());
    return sb.toString();
  }

  @Override
  public final boolean equals(Object object) {
    if (this == object) return true;
    if (object == null) return false;
    if (getClass() != object.getClass()) return false;
    RankedMember other = (RankedMember) object;
    return member.hasSameSteps(other.member);
  }

  @Override
  public final int hashCode() {
    return member.stepsHash();
  }

  @Override
  public final int compareTo(Object other) {
    // Ordered by rank only, so ordering disagrees with equals. A sorted set keeps equal members
    // that have different ranks, and it merges different members that share a rank.
    RankedMember ranked = (RankedMember) other;
    return Integer.compare(rank, ranked.rank);
  }
}
