package com.zalviren.cover.ris.invocation;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A recorded event, ordered by its start position.
 *
 * <p>The receiver is handled separately in order to distinguish static vs. non-static calls.
 */
public abstract class Record implements Comparable {

  public final int methodId;

  public final long time;

  /**
   * If this is a static invocation, then this is null. Otherwise this is the objected the method
   * has been invoked on (aka <i>this</i>).
   */
  @Nullable public MemberOrigin receiver;

  int start;
  int end;
  int depth;

  Record(int start, int end, int depth, int methodId, long time, @Nullable MemberOrigin receiver) {
    this.start = start;
    this.depth = depth;
    this.end = end;
    this.methodId = methodId;
    this.time = time;
    this.receiver = receiver;
  }

  public final int getStart() {
    return start;
  }

  public final int getEnd() {
    return end;
  }

  public final boolean isStaticCall() {
    return receiver == null;
  }

  /**
   * Start is exclusive and end inclusive. A record spanning 2..5 contains records starting at 3, 4
   * or 5, but not one starting at 2.
   */
  public final boolean contains(Record other) {
    return this.start < other.start && other.start <= this.end;
  }

  @Override
  public boolean equals(Object o) {
    // Only methodId and time are compared. Start, end, depth and receiver are ignored.
    if (!(o instanceof Record)) {
      return false;
    }
    Record other = (Record) o;
    return other.methodId == this.methodId && other.time == this.time;
  }

  @Override public int hashCode() {
    return Objects.hash(this.methodId, this.time);
  }

  @Override
  public int compareTo(Object o) {
    Record other = (Record) o;
    // Ordering uses start alone.
    return this.start - other.start;
  }
}
