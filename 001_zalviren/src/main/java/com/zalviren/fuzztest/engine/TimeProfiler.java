/*
 * Accumulates wall-clock time per phase of a fuzzing run in Commons Lang StopWatch objects. The
 * watches are arranged into named TimerGroups, each holding a total watch and ordered segment
 * watches. Callers open a Scope from one of the factory methods, which resumes the chosen watch,
 * and close it, which suspends it again, so repeated scopes add to one running sum. Only the etc
 * watch also records each scope's own duration in a list, and the total watch supports split
 * marks. logReport derives each phase's share of the total and the time left unaccounted for in
 * each group.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.cover.commons.reflect.TimingEntry;
import com.zalviren.cover.commons.timing.TimeSeriesView;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.fuzztest.action.AppendAction;
import com.zalviren.fuzztest.action.ExpandAction;
import com.zalviren.fuzztest.action.MultiAppendStep;
import com.zalviren.fuzztest.action.ReplaceStep;
import com.zalviren.fuzztest.action.TransformStep;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;

public class TimeProfiler {
    private static final Logger LOG = LogSupport.getLogger(TimeProfiler.class);

    /**
     * Try-with-resources handle for one timed interval; it owns no watch, so many scopes over time
     * share the same StopWatch and its time accumulates.
     */
    public final class Scope implements AutoCloseable {
        private final StopWatch watch;

        private long startMillis = 0;

        private Scope(StopWatch watch) {
            this.watch = watch;
            // Reading the elapsed time before resuming gives the baseline for this interval; with
            // 800 ms already on the watch, a 50 ms scope closes at 850 and records 50.
            this.startMillis = watch.getTime(TimeUnit.MILLISECONDS);
            resumeWatch(watch);
        }

        @Override
        public void close() {
            suspendWatch(watch);

            // Identity comparison: only the execution scope's watch logs per-interval durations,
            // which getExecutionTimes exposes.
            if (watch == etcWatch) {
                etcTimes.add(watch.getTime(TimeUnit.MILLISECONDS) - startMillis);
            }
        }
    }

    public static void suspendWatch(StopWatch watch) {
        try {
            if (watch.isStarted()) {
                watch.suspend();
            }
        } catch (IllegalStateException ise) {
            // watch already suspended
        }
    }

    /**
     * A suspended watch continues and one that never ran is started; a running watch is left as
     * is, and transitions StopWatch rejects are swallowed by the catch.
     */
    private static void resumeWatch(StopWatch watch) {
        try {
            if (watch.isSuspended()) {
                watch.resume();
                return;
            }
            if (watch.isStopped()) {
                watch.start();
            }
        } catch (IllegalStateException ise) {
            // watch cannot be restarted from its current state
        }
    }

    /**
     * A total watch plus named segment watches; segments run independently of the total, so the
     * total only advances while a scope on it is open.
     */
    public static final class TimerGroup implements TimeSeriesView {
        private final String name;

        private final StopWatch total;

        private final Map<String, StopWatch> segments;

        public TimerGroup(String name) {
            this.name = name;
            this.total = new StopWatch(name + "-total");
            // LinkedHashMap keeps segments in creation order, so getTimeSegments lists them in the
            // order the fields below are initialized.
            this.segments = new LinkedHashMap<>();
        }

        /** The group's total watch; getTotal (of TimeSeriesView) gives the total as a segment. */
        public StopWatch getTotalWatch() {
            return this.total;
        }

        public StopWatch newSegment(String segmentId) {
            // Ids need only be unique within one group, which is why the SA and AA groups can both
            // hold "uci" and "cp".
            if (segments.containsKey(segmentId)) {
                throw new IllegalArgumentException("TimeSegmentId already present: " + segmentId);
            }

            final StopWatch segment = new StopWatch(segmentId);
            segments.put(segmentId, segment);
            return segment;
        }

        @Override
        public String getId() {
            return this.name;
        }

        @Override
        public long getTotalDuration() {
            // Durations are reported in nanoseconds here, while the rest of the profiler works in
            // milliseconds.
            return this.total.getNanoTime();
        }

        @Override
        public List<TimingEntry> getTimeSegments() {
            List<TimingEntry> segments = new ArrayList<>();

            for (Map.Entry<String, StopWatch> entry : this.segments.entrySet()) {
                segments.add(
                        new TimingEntry(
                                entry.getKey(),
                                entry.getValue().getNanoTime()));
            }
            return segments;
        }
    }

    /**
     * The groups are declared before the watch fields, since field initializers run in textual
     * order and those fields call into the groups.
     */
    TimerGroup tlGroup = new TimerGroup("DFL-TL");
    TimerGroup uoaGroup = new TimerGroup("DFL-UOA");
    TimerGroup saGroup = new TimerGroup("DFL-SA");
    TimerGroup aaGroup = new TimerGroup("DFL-AA");
    TimerGroup mmaGroup = new TimerGroup("DFL-MMA");
    TimerGroup scaGroup = new TimerGroup("DFL-SCA");

    private final StopWatch timeLimitTotal = tlGroup.getTotalWatch();

    /**
     * Total-watch reading at the previous split, in milliseconds.
     */
    private long lastMark = 0;

    private final List<Long> splitTimes = new ArrayList<>();

    private final List<Long> etcTimes = new ArrayList<>();

    private final StopWatch paWatch = tlGroup.newSegment("pa");
    private final StopWatch eaWatch = tlGroup.newSegment("ea");

    private final StopWatch uoaTotal = uoaGroup.getTotalWatch();
    private final StopWatch itpWatch = uoaGroup.newSegment("itp");
    private final StopWatch opWatch = uoaGroup.newSegment("op");

    private final StopWatch saTotal = saGroup.getTotalWatch();
    private final StopWatch saUciWatch = saGroup.newSegment("uci");

    private final StopWatch aaUciWatch = aaGroup.newSegment("uci");

    private final StopWatch saCpWatch = saGroup.newSegment("cp");
    private final StopWatch aaTotal = aaGroup.getTotalWatch();
    private final StopWatch aaCpWatch = aaGroup.newSegment("cp");

    private final StopWatch mmaTotal = mmaGroup.getTotalWatch();

    private final StopWatch scaTotal = scaGroup.getTotalWatch();

    private final StopWatch oaWatch = tlGroup.newSegment("oa");

    private final StopWatch etcWatch = tlGroup.newSegment("etc");

    public final Scope timeTotal() {
        // Resetting the mark means the next split is measured from zero on the total watch, so it
        // also includes time from earlier total scopes.
        lastMark = 0;
        return new Scope(timeLimitTotal);
    }

    public final double totalSeconds() {
        final long totalMs = this.timeLimitTotal.getTime(TimeUnit.MILLISECONDS);
        // Millisecond resolution, e.g. 1500 ms gives 1.5.
        return totalMs / 1000.0;
    }

    public final void recordSplit() {
        final long totalMs = this.timeLimitTotal.getTime(TimeUnit.MILLISECONDS);
        // Each split is the total time since the last mark; totals read at 300 then 750 ms add
        // splits 300 and 450.
        final long duration = totalMs - lastMark;
        splitTimes.add(duration);
        lastMark = totalMs;
    }

    final public List<Long> getExecutionTimes() {
        // The live list is returned, so callers see intervals added later.
        return etcTimes;
    }

    public final Scope pruneScope() {
        return new Scope(paWatch);
    }

    public final Scope scopeForCase(Action testCase) {
        // Expand actions are charged to "ea"; every other action type goes to "oa".
        if (testCase instanceof ExpandAction) {
            return new Scope(eaWatch);
        }

        return new Scope(oaWatch);
    }

    public final Scope scopeForClass(Class<?> c) {
        // Exact class equality: subclasses of these four classes, like any other class, fall
        // through to the SCA total.
        if (c.equals(ReplaceStep.class)) {
            return new Scope(uoaTotal);
        } else if (c.equals(TransformStep.class)) {
            return new Scope(saTotal);
        } else if (c.equals(AppendAction.class)) {
            return new Scope(aaTotal);
        } else if (c.equals(MultiAppendStep.class)) {
            return new Scope(mmaTotal);
        }

        return new Scope(scaTotal);
    }

    public final Scope valueLookupScope() {
        return new Scope(itpWatch);
    }

    public final Scope memberLookupScope() {
        return new Scope(opWatch);
    }

    public final Scope transformIndexScope() {
        return new Scope(saUciWatch);
    }

    public final Scope appendCandidatesScope() {
        return new Scope(aaCpWatch);
    }

    public final Scope appendIndexScope() {
        return new Scope(aaUciWatch);
    }

    public final Scope transformCandidatesScope() {
        return new Scope(saCpWatch);
    }

    public final Scope executionScope() {
        return new Scope(etcWatch);
    }


    public final void logReport() {
        long totalMs = this.timeLimitTotal.getTime(TimeUnit.MILLISECONDS);

        // A zero total also guards formatPercent below from dividing by zero.
        if (totalMs == 0) {
            // Nothing to report.
            return;
        }

        // Top level segments
        long paMs = paWatch.getTime(TimeUnit.MILLISECONDS);
        long eaMs = eaWatch.getTime(TimeUnit.MILLISECONDS);
        long oaMs = oaWatch.getTime(TimeUnit.MILLISECONDS);
        long etcMs = etcWatch.getTime(TimeUnit.MILLISECONDS);
        // Sum of the four top-level segments; the last entry subtracts it from the total to show
        // time in no segment.
        long sumMs = paMs + eaMs + oaMs + etcMs;

        long uoaMs = uoaTotal.getTime(TimeUnit.MILLISECONDS);
        long saMs = saTotal.getTime(TimeUnit.MILLISECONDS);
        long aaMs = aaTotal.getTime(TimeUnit.MILLISECONDS);
        long mmaMs = mmaTotal.getTime(TimeUnit.MILLISECONDS);
        long scaMs = scaTotal.getTime(TimeUnit.MILLISECONDS);
        // The per-step-type totals are treated as children of "ea", and whatever of "ea" they do
        // not cover is reported separately.
        long eaChildSumMs = uoaMs + saMs + aaMs + mmaMs + scaMs;

        long uoaItpMs = this.itpWatch.getTime(TimeUnit.MILLISECONDS);
        long uoaOpMs = this.opWatch.getTime(TimeUnit.MILLISECONDS);
        long uoaChildSumMs = uoaItpMs + uoaOpMs;

        long saUciMs = this.saUciWatch.getTime(TimeUnit.MILLISECONDS);
        long saCpMs = this.saCpWatch.getTime(TimeUnit.MILLISECONDS);
        long saChildSumMs = saUciMs + saCpMs;

        long aaUciMs = this.aaUciWatch.getTime(TimeUnit.MILLISECONDS);
        // Unlike UOA and SA, the AA remainder is computed inline from these two segments.
        long aaCpMs = this.aaCpWatch.getTime(TimeUnit.MILLISECONDS);

        // The report values are assembled but not emitted.
        Object[] reportArgs = {
                String.format("%6.0fms", (double) totalMs),

                formatPercent(paMs, totalMs),

                formatPercent(eaMs, totalMs),

                formatPercent(uoaMs, totalMs),
                formatPercent(uoaItpMs, totalMs),
                formatPercent(uoaOpMs, totalMs),
                formatPercent(uoaMs - uoaChildSumMs, totalMs),

                formatPercent(saMs, totalMs),
                formatPercent(saUciMs, totalMs),
                formatPercent(saCpMs, totalMs),
                formatPercent(saMs - saChildSumMs, totalMs),

                formatPercent(aaMs, totalMs),
                formatPercent(aaUciMs, totalMs),
                formatPercent(aaCpMs, totalMs),
                formatPercent(aaMs - (aaUciMs + aaCpMs), totalMs),

                formatPercent(mmaMs, totalMs),

                formatPercent(scaMs, totalMs),
                formatPercent(eaMs - eaChildSumMs, totalMs),


                formatPercent(oaMs, totalMs),
                formatPercent(etcMs, totalMs),
                formatPercent(totalMs - sumMs, totalMs)
        };
    }

    private static String formatPercent(double value, double total) {
        // Pads milliseconds to width six and appends the share to one decimal; 500 of 2000 ms
        // gives "   500ms ( 25.0%)".
        return String.format("%6.0fms (%5.1f%%)", value, value * 100.0 / total);
    }
}
