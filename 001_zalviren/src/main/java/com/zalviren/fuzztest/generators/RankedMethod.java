/*
 * Pairs a method signature with a rank and an optional field name. Ordering is by rank alone,
 * ascending, so with the finders' ranks of 0, -1, -2 the least preferred entry sorts first.
 */
package com.zalviren.fuzztest.generators;

import com.zalviren.cover.commons.reflect.MethodSignature;

import java.util.Optional;

/**
 * A candidate method with its rank and an optional field name.
 */
public final class RankedMethod implements Comparable<RankedMethod> {

    public final MethodSignature method;
    public final Optional<String> fieldName;
    public final int rank;

    public RankedMethod(MethodSignature method, Optional<String> fieldName, int rank) {
        this.method = method;
        this.fieldName = fieldName;
        this.rank = rank;
    }

    @Override
    public String toString() {
        return "method "
                + "\""
                + method.toSignatureString()
                + " with rank "
                + rank
                + (fieldName.isPresent() ? " and field " + fieldName.get() : "");
    }

    @Override
    public int compareTo(RankedMethod o) {
        return Integer.compare(this.rank, o.rank);
    }
}
