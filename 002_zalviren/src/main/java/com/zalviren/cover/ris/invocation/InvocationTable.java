package com.zalviren.cover.ris.invocation;

import com.zalviren.cover.commons.text.TextFormat;
import com.zalviren.cover.logging.LogConfig;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * Class for holding a collection of invocations associated with durations
 */
public final class InvocationTable implements Iterable<Record> {
    private static final Logger LOG = LogConfig.getLoggerFor(InvocationTable.class);

    /**
     * Sorted map containing all the components of executed methods
     *
     * <p>The sorted map
     * is keyed by thread ID. Each ThreadBucket instance is essentially a multimap. Elements are
     * sorted by time.
     */
    private final SortedMap<Integer, ThreadBucket> threadBuckets = new TreeMap<>();

    /** Mapping each invocation record to its measured duration. */
    private final Map<Record, Long> durations = new LinkedHashMap<>();

    /**
     * Records with equal time compare as equal, so a bucket's TreeSet keeps only the first record
     * for each time.
     */
    private static final Comparator<Record> BY_TIME =
            (i1, i2) -> {
                // Buckets are keyed by methodId, so two records compared here always share it.
                assert i1.methodId == i2.methodId
                        : String.format(
                                "Expected i1.tid == i2.tid but i1.tid = %d and i2.tid = %d",
                                i1.methodId, i2.methodId);
                if (i1.time == i2.time) {
                    return 0;
                }
                if (i1.time < i2.time) {
                    return -1;
                }
                return 1;
            };

    /**
     * Add an invocation to the table. Each invocation is associated with a duration (measured as a
     * long).
     */
    public final void add(Record invocation, long duration) {
        // The bucket key is the record's methodId.
        final ThreadBucket buck =
                threadBuckets.computeIfAbsent(invocation.methodId, k -> new ThreadBucket(k));
        if (buck.invocations.contains(invocation)) {
            LOG.warn(
                    "Repeated invocation id {}",
                    TextFormat.lazyFormat("%d/%09d", invocation.methodId, invocation.time));
        }
        // A record must be present in both its bucket and the durations map, or in neither.
        assert buck.invocations.contains(invocation) == durations.containsKey(invocation)
                : "Expected the invocation should appear in both thread and caller, or in neither";
        // For an already present record the bucket is unchanged and the stored duration is
        // replaced.
        buck.invocations.add(invocation);
        durations.put(invocation, duration);
        // Total bucket size must equal the number of durations.
        assert invocationCount() == durations.size()
                : String.format(
                        "Expected invocations() == this.caller.size() but invocations() = %d and"
                                + " this.caller.size() = %d",
                        invocationCount(), durations.size());
    }

    /** Return the duration of an invocation that has been added to the table. */
    public final long durationOf(Record i) {
        // Unboxing throws NullPointerException for a record that was never added.
        return durations.get(i);
    }

    /**
     * Iterate over all invocations, bucket by bucket.
     */
    @Override
    @SuppressWarnings("NullableProblems")
    public final Iterator<Record> iterator() {
        // Buckets are visited in ascending key order, and records within each bucket in ascending
        // time.
        return threadBuckets.values().stream()
                .flatMap(bucket -> bucket.invocations.stream())
                .iterator();
    }

    /**
     * Container for collecting invocations with same tid.
     */
    static final class ThreadBucket {
        public final SortedSet<Record> invocations = new TreeSet<>(BY_TIME);

        private ThreadBucket(int tid) {}
    }

    /** Number of threads in the table. */
    public final int threadCount() {
        return threadBuckets.size();
    }

    /** Number of records in the table. */
    public final int invocationCount() {
        // Recomputed on every call by summing all buckets. It also runs on each add when
        // assertions are enabled.
        return threadBuckets.values().stream().mapToInt(b -> b.invocations.size()).sum();
    }
}
