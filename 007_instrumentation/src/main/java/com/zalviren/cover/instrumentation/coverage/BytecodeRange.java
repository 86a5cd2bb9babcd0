package com.zalviren.cover.instrumentation.coverage;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Closed range of bytecode indices.
 */
public final class BytecodeRange {
    public final int getStart() { return start; }
    public final int getEnd() { return end; }

    private final int start;
    private final int end;

    /**
     * Create a bytecode index range from start (inclusive) to end (inclusive).
     *
     * @param start - Start of range (inclusive)
     * @param end - End of range (inclusive)
     */
    public BytecodeRange(int start, int end) {
        // This is checked only when assertions are enabled. fromJSON checks its input itself
        // before constructing.
        assert start <= end;
        this.start = start;
        this.end = end;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BytecodeRange)) return false;
        final BytecodeRange other = (BytecodeRange) o;
        return (this.start == other.start) && (this.end == other.end);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(start, end);
    }

    /**
     * Returns the range in the form "start-end".
     */
    @Override
    public final String toString() {
        // A single-index range prints as "5-5".
        return String.format("%d-%d", start, end);
    }

    /**
     * Generates a set containing this range.
     *
     * @return a set of the integers in this bytecode range.
     */
    public final Set<Integer> indexes() {
        // Both ends are included: the range 3-5 yields {3, 4, 5}.
        Set<Integer> indexes = new HashSet<>();
        for (int index = start; index <= end; index++ ) {
            indexes.add(index);
        }
        return indexes;
    }
}
