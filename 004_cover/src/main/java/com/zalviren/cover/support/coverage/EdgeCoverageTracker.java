/*
 * Keeps one cumulative EdgeCoverage set and compares the runtime's current path counters against
 * it. Calling hasNewCoverage before recordCoverage for a run tells whether that run reached
 * anything new.
 */
package com.zalviren.cover.support.coverage;

import com.zalviren.cover.agent.coverage.EdgeCoverage;
import com.zalviren.cover.agent.coverage.EdgeCoverageRuntime;
import com.zalviren.cover.commons.adt.Pair;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class EdgeCoverageTracker {
    private final EdgeCoverage coverage = new EdgeCoverage();

    public EdgeCoverageTracker() {
    }

    public static <T> Predicate<T> distinctBy(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = new HashSet<>();
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     * Pairs items by position and stops emitting once first runs out, though second is still
     * consumed to its end; for example, [a,b] with [1,2,3] gives (a,1),(b,2).
     */
    public static <T1, T2> Stream<Pair<T1, T2>> zip(Stream<T1> first, Stream<T2> second) {
        Iterator<T1> it1 = first.iterator();
        return second.filter(t2 -> it1.hasNext()).map(t2 -> new Pair<>(it1.next(), t2));
    }

    /**
     * Check if a new run has produced new coverage (cumulative across runs)
     */
    public boolean hasNewCoverage() {
        return !coverage.containsAll(EdgeCoverageRuntime.getPathCounters());
    }

    public void recordCoverage() {
        coverage.addAll(EdgeCoverageRuntime.getPathCounters());
    }
}
