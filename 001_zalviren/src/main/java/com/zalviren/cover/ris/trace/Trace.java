/*
 * Collects trace events grouped by thread. Each thread keeps its events in a set ordered by
 * sequence number, and each event is also mapped to the caller sequence passed when it was added.
 * Iteration visits threads in ascending id order and, within a thread, events in sequence order.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.text.LazyFormat;
import com.zalviren.cover.logging.LogSupport;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;

public final class Trace implements Iterable<Event> {
    private static final Logger LOG = LogSupport.getLogger(Trace.class);
    /**
     * Compares only events of one thread, which holds because each set belongs to a single thread.
     * Equal sequence numbers compare as 0, so a set keeps only one event per sequence number.
     */
    private static final Comparator<Event> ORDER = (i1, i2) -> {
        assert i1.threadId == i2.threadId : String.format("Expected i1.tid == i2.tid but i1.tid = %d and i2.tid = %d", i1.threadId, i2.threadId);
        return i1.sequenceNumber == i2.sequenceNumber
                ? 0
                : i1.sequenceNumber < i2.sequenceNumber ? -1 : 1;
    };

    private final SortedMap<Integer, ThreadEvents> threads = new TreeMap<>();
    private final Map<Event, Long> returnValues = new LinkedHashMap<>();

    public final void add(Event event, long returnIndex) {
        ThreadEvents events = this.threads.computeIfAbsent(event.threadId, ThreadEvents::new);
        // On a duplicate, the set keeps the event already present, while the map keeps its key but
        // takes the new returnIndex.
        if (events.events.contains(event)) {
            LOG.warn("Duplicate event {}", LazyFormat.of("%d/%09d", event.threadId, event.sequenceNumber));
        }
        assert events.events.contains(event) == this.returnValues.containsKey(event)
                : "Expected the invocation should appear in both thread and caller, or in neither";
        events.events.add(event);
        this.returnValues.put(event, returnIndex);
        assert this.size() == this.returnValues.size()
                : String.format("Expected invocations() == this.caller.size() but invocations() = %d and this.caller.size() = %d", this.size(), this.returnValues.size());
    }

    public final long getReturnValue(Event event) {
        // Unboxing the stored Long means asking about an event that was never added throws
        // NullPointerException.
        return this.returnValues.get(event);
    }

    @Override
    public final Iterator<Event> iterator() {
        return this.threads.values().stream().flatMap(t -> t.events.stream()).iterator();
    }

    public final int threadCount() {
        return this.threads.size();
    }

    public final int size() {
        // Sums the sizes of the per-thread sets on each call, so the cost grows with the number of
        // threads.
        return this.threads.values().stream().mapToInt(e -> e.events.size()).sum();
    }

    static class ThreadEvents {
        public final SortedSet<Event> events;

        private ThreadEvents(int threadId) {
            // Events of one thread, ordered by sequence number
            this.events = new TreeSet<>(ORDER);
        }
    }
}
