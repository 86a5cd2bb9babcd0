/*
 * Base of every trace record. The thread id and per-thread sequence number identify an event, the
 * start and end values place it, and the nullable target separates instance events from static
 * ones, where the target is null.
 */
package com.zalviren.cover.ris.trace;

import java.util.Objects;

import javax.annotation.Nullable;

public abstract class Event implements Comparable {
    public final int threadId;
    public final long sequenceNumber;
    int start;
    int end;
    int depth;
    @Nullable
    public Tag target;

    Event(int start, int end, int depth, int threadId, long sequenceNumber, @Nullable Tag target) {
        this.start = start;
        this.depth = depth;
        this.end = end;
        this.threadId = threadId;
        this.sequenceNumber = sequenceNumber;
        this.target = target;
    }

    public final int getStart() {
        return start;
    }

    public final int getEnd() {
        return end;
    }

    public final boolean isStatic() {
        return target == null;
    }

    /**
     * Start is exclusive and end inclusive, so an event never contains itself; with start 3 and
     * end 8 it contains events starting at 4 through 8.
     */
    public final boolean contains(Event e2) {
        return this.start < e2.start && e2.start <= this.end;
    }

    /**
     * Equality and hashing use only thread id and sequence number, while compareTo orders by
     * start, so two unequal events can compare as 0.
     */
    public boolean equals(Object o) {
        if (!(o instanceof Event)) {
            return false;
        } else {
            return ((Event) o).threadId == this.threadId
                    && ((Event) o).sequenceNumber == this.sequenceNumber;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.threadId, this.sequenceNumber);
    }

    @Override
    public int compareTo(Object o) {
        Event e2 = (Event) o;
        return this.start - e2.start;
    }
}
