/*
 * Collects timing series reported per class under test and turns them into per-tag aggregates and
 * fixed-width "seconds (percent)" strings. onClassesFound empties the shared queue, and each
 * onMethodItems call appends one class's timings, so later calls see only timings added since the
 * last class discovery. aggregateByTag groups every queued Timing by tag, and TimeSeriesAggregator
 * sums each group into one Timing. TimeSeriesFormatter and Timings then express entries of those
 * aggregates relative to a base range. getTuciSeconds reads the aggregated TUCI total from the
 * same queue.
 */
package com.zalviren.cover.report;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.adt.TypedName;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.reflect.TimingEntry;
import com.zalviren.cover.commons.timing.Timing;
import com.zalviren.cover.commons.timing.TimingReader;
import com.zalviren.cover.events.TestGenerationListener;
import com.zalviren.cover.logging.LogConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.slf4j.Logger;

/**
 * Collect and trace classes under test timings information.
 */
public class TraceLogTimingsReportListener implements TestGenerationListener {
  private static final Logger logger = LogConfig.getLoggerFor(TraceLogTimingsReportListener.class);

  /**
   * Pairs of class and its timing list, kept in arrival order; ConcurrentLinkedQueue lets callers
   * on different threads add without external locking.
   */
  private final Queue<Pair<ClassUnderTest, List<Timing>>> pendingTimings;

  public TraceLogTimingsReportListener() {
    this.pendingTimings = new ConcurrentLinkedQueue<>();
  }

  @Override
  public final void onClassesFound(List<Member> classes) {
    // Starts a new round: timings queued for earlier classes are dropped here.
    pendingTimings.clear();
  }

  @Override
  public final void onMethodItems(ClassUnderTest classUnderTest, List<Timing> entries) {
    // One pair per call; repeated calls for the same class add separate pairs, and their series
    // are later summed together by tag.
    pendingTimings.add(Pair.of(classUnderTest, entries));
  }

  /**
   * Builds the timings report from the collected timings when trace logging is enabled.
   */
  public final void logReport() {
    // All of the aggregation below runs only while trace logging is enabled for this logger.
    if (!logger.isTraceEnabled()) {
      return;
    }

    if (logger.isTraceEnabled()) {
      // Builds one line per class, joined with newlines; classes whose non-CSD timings sum to zero
      // yield no line.
      String csdTimings =
          pendingTimings.stream()
              .flatMap(pair -> {
                ClassUnderTest cut = pair.first;
                List<Timing> entries = pair.second;

                // Sum the timings of this class, leaving out the CSD series.
                long totalNanos = entries.stream()
                                      .filter(e -> !e.tag().equals("CSD"))
                                      .map(Timing::totalNanos)
                                      .reduce(Long::sum)
                                      .orElse(0L);
                if (totalNanos == 0) {
                  return TypedName.streamOf(Optional.<String>empty());
                }

                // A class equal to TIMED_METHOD_GROUP is labelled "Indexing"; any other class gets
                // its name and method names, e.g. "Foo{a, b}". With non-CSD totals of 2,000,000
                // and 3,000,000 ns the line reads "00m 00s 005ms | Foo{a, b}".
                String identifier = cut.equals(TIMED_METHOD_GROUP)
                        ? "Indexing"
                        : cut.getClassName() + cut.getMethods().stream()
                            .map(Member::getMethodName)
                            .collect(Collectors.joining(", ", "{", "}"));
                String report = String.format(
                    "%s | %s",
                    DurationFormatUtils.formatDuration(
                        TimeUnit.NANOSECONDS.toMillis(totalNanos), "mm'm 'ss's 'SSS'ms'"),
                    identifier);
                return TypedName.streamOf(Optional.of(report));
              })
              .collect(Collectors.joining("\n"));
    }

    // Tag order in the map follows first appearance across the queue.
    Map<String, Timing> map = aggregateByTag(pendingTimings);

    Timing csdTiming = map.get("CSD");
    Timing bsntTiming = map.get("BS-NT");
    Timing bscsTiming = map.get("BS-CS");
    // The detailed breakdown needs all three of CSD, BS-NT and BS-CS; without any one of them
    // nothing further is computed.
    if (csdTiming != null && bsntTiming != null && bscsTiming != null) {
      Timing tuci = map.get("TUCI");
      if (tuci != null) {
        long amount =
            TimeUnit.NANOSECONDS.toMillis(tuci.totalNanos());
        tuci.entries().forEach(
            entry -> {
              entry.tag();
              Long duration_ = entry.duration(MILLISECONDS);
            });
      }
      TimeSeriesFormatter csdTs = new TimeSeriesFormatter(csdTiming);
      // BS-NT entries are measured against the CSD root, so its percentages are shares of the CSD
      // range, not of BS-NT itself.
      TimeSeriesFormatter bsntTs = new TimeSeriesFormatter(csdTiming.rootEntry(), bsntTiming);
      TimeSeriesFormatter bscsTs = new TimeSeriesFormatter(bscsTiming);

      // All DFL-* formatters share the CSD root as their base range.
      Timings timings = new Timings(csdTiming.rootEntry(), map);

      // Time of the CSD "gt" segment not covered by the BS-NT root, e.g. 12000 ms minus 9000 ms
      // gives 3000 ms; a missing "gt" entry counts as 0, making the result negative.
      long elapsedBsnt = csdTs.getSegmentDuration(MILLISECONDS, "gt")
                         - bsntTiming.rootEntry().duration(MILLISECONDS);

      // BS-NT total entry minus the DFL-TL root duration.
      long elapsedBscs = bsntTiming.totalEntry().duration(MILLISECONDS)
                         - timings.dflTl.getTotalMs();

      // Sum of the root durations of the five DFL analysis series.
      long totalAnalysisMillis = timings.dflUoa.getTotalMs()
                          + timings.dflSa.getTotalMs()
                          + timings.dflAa.getTotalMs()
                          + timings.dflMma.getTotalMs()
                          + timings.dflSca.getTotalMs();
      // Part of the DFL-TL "ea" segment not taken by the five analyses above.
      long gapBetwenBstsAndComparing =
          timings.dflTl.getSegmentDuration(MILLISECONDS, "ea") - totalAnalysisMillis;

      // Each element is a formatted string of seconds and percent of the CSD root, "    N/A" for
      // an absent entry, or, for the first, the bare CSD seconds.
      Object[] args = {
        String.format("%7.1fs", toSeconds(csdTiming.rootEntry())), // CSD:
        csdTs.formatEntry("gc"),
        bsntTs.formatTotal(),
        bsntTs.formatEntry("cs"),
        timings.dflTl.formatTotal(),
        timings.dflTl.formatEntry("pa"),
        timings.dflTl.formatEntry("ea"),
        timings.dflUoa.formatTotal(), // DFL-UOA:
        timings.dflUoa.formatEntry("itp"),
        timings.dflUoa.formatEntry("op"),
        timings.dflUoa.formatOther(),
        timings.dflSa.formatTotal(), // DFL-SA
        timings.dflSa.formatEntry("uci"),
        timings.dflSa.formatEntry("cp"),
        timings.dflSa.formatOther(),
        timings.dflAa.formatTotal(), // DFL-AA
        timings.dflAa.formatEntry("uci"),
        timings.dflAa.formatEntry("cp"),
        timings.dflAa.formatOther(),
        timings.dflMma.formatTotal(), // DFL-MMA
        timings.dflSca.formatTotal(), // DFL-SCA
        formatSegment(gapBetwenBstsAndComparing, csdTiming.rootEntry()),

        timings.dflTl.formatEntry("oa"),
        timings.dflTl.formatEntry("etc"),
        timings.dflTl.formatOther(),
        bsntTs.formatEntry("cap"),
        bsntTs.formatEntry("eahcl"),
        bsntTs.formatEntry("tml"),
        formatSegment(elapsedBscs, csdTiming.rootEntry()),
        formatSegment(elapsedBsnt, csdTiming.rootEntry()),
        csdTs.formatEntry("par"),
        csdTs.formatOther()
      };

      // BS-CS entries formatted against the BS-CS root itself, ending with its total entry.
      Object[] bscsArgs = {
        bscsTs.formatTotal(),
        bscsTs.formatEntry("EnD"),
        bscsTs.formatEntry("EqH"),
        bscsTs.formatEntry("SiM"),
        bscsTs.formatEntry("SFr"),
        bscsTs.formatEntry("SCm"),
        bscsTs.formatEntry("SCo"),
        bscsTs.formatEntry("SRe"),
        bscsTs.formatEntry("SVa"),
        bscsTs.formatEntry("TrM"),
        bscsTs.formatOther()
      };
    }
  }

  /**
   * Recomputes the full aggregation on every call. The nanosecond total is cut to whole
   * milliseconds first, e.g. 1,234,567,890 ns gives 1234 ms and returns 1.234; it returns 0 when
   * no TUCI series was queued.
   */
  public final double getTuciSeconds() {
    Map<String, Timing> map = aggregateByTag(pendingTimings);
    Timing tuci = map.get("TUCI");
    if (tuci == null) {
      return 0d;
    }
    long amount =
        TimeUnit.NANOSECONDS.toMillis(tuci.totalNanos());
    return amount * 0.001d;
  }

  /**
   * Both durations are truncated to whole milliseconds before conversion to seconds.
   */
  static String formatTimeRange(TimingEntry subRange, TimingEntry range) {
    return formatSecondsAndPercent(toSeconds(subRange), toSeconds(range));
  }

  private static String formatSegment(long millis, TimingEntry timeRange) {
    return formatSecondsAndPercent(millis / 1000.0d, toSeconds(timeRange));
  }

  /**
   * E.g. amount 1.5 and total 6.0 give "    1.5s (25.0%)"; since the division is in double, a zero
   * total yields Infinity or NaN rather than an exception.
   */
  private static String formatSecondsAndPercent(double amount, double total) {
    return String.format(
        "%7.1fs (%4.1f%%)", amount, amount * 100.0d / total);
  }

  /**
   * Milliseconds are truncated from the entry's duration, so sub-millisecond parts are lost.
   */
  private static double toSeconds(TimingEntry timeRange) {
    long amount = timeRange.duration(TimeUnit.MILLISECONDS);
    return amount / 1000.0d;
  }

  /**
   * The class half of each pair is dropped; only tags matter. The LinkedHashMap keeps tags in
   * first-seen order, which carries into the result map.
   */
  private Map<String, Timing> aggregateByTag(
      Collection<Pair<ClassUnderTest, List<Timing>>> pendingTimings) {
    Map<String, List<Timing>> byKey = new LinkedHashMap<>();
    pendingTimings.stream()
        .map(pair -> pair.second)
        .forEach(
            timings -> {
              for (Timing timing : timings) {
                byKey.computeIfAbsent(
                    timing.tag(), unused -> new ArrayList<>()).add(timing);
              }
            });

    Map<String, Timing> results = new LinkedHashMap<>();
    for (Map.Entry<String, List<Timing>> entry : byKey.entrySet()) {
      results.put(entry.getKey(), aggregateSeries(entry.getKey(), entry.getValue()));
    }

    return results;
  }

  /**
   * Folds every Timing in the group into one aggregate carrying the group's tag.
   */
  private static Timing aggregateSeries(String tag, Collection<Timing> group) {
    TimeSeriesAggregator aggregator = new TimeSeriesAggregator(tag);
    for (Timing timing : group) {
      aggregator.add(timing);
    }
    return aggregator.build();
  }

  /**
   * Accumulates several Timings of one tag: totals are summed and sub-entries with the same tag
   * are summed by value.
   */
  static class TimeSeriesAggregator {
    private final String tag;

    private long total;

    private final Map<String, Long> entries;

    TimeSeriesAggregator(String tag) {
      this.tag = tag;
      this.total = 0L;
      this.entries = new LinkedHashMap<>();
    }

    final void add(Timing timing) {
      // E.g. two timings with totals 5 and 7 ns and sub-entries "cp" of 4 and 6 give total 12 and
      // "cp" 10.
      total += timing.totalNanos();
      for (TimingEntry subSeries : timing.entries()) {
        entries.compute(subSeries.tag(),
            (String subTag, Long subTotal) ->
                (subTotal == null)
                    ? subSeries.value()
                    : subTotal + subSeries.value());
      }
    }

    /**
     * Sub-entries come out in the order their tags were first added.
     */
    final Timing build() {
      List<TimingEntry> list = entries.entrySet().stream()
                    .map(es -> new TimingEntry(es.getKey(), es.getValue()))
                    .collect(Collectors.toList());
      return new TimingReader(tag, total, list);
    }
  }

  /**
   * Builds formatters for the six DFL-* series against one shared root range.
   */
  private static class Timings {
    private TimingEntry total;
    private Map<String, Timing> seriesByTag;

    final TimeSeriesFormatter dflTl;
    final TimeSeriesFormatter dflUoa;
    final TimeSeriesFormatter dflSa;
    final TimeSeriesFormatter dflAa;
    final TimeSeriesFormatter dflMma;
    final TimeSeriesFormatter dflSca;

    public Timings(TimingEntry root, Map<String, Timing> timings) {
      this.total = root;
      new ArrayList<>();
      this.seriesByTag = timings;

      dflTl = formatterFor("DFL-TL");
      dflUoa = formatterFor("DFL-UOA");
      dflSa = formatterFor("DFL-SA");
      dflAa = formatterFor("DFL-AA");
      dflMma = formatterFor("DFL-MMA");
      dflSca = formatterFor("DFL-SCA");
    }

    /**
     * A missing series is replaced by an empty TimingReader, so each DFL field always holds a
     * formatter.
     */
    private TimeSeriesFormatter formatterFor(String name) {
      Timing timing = seriesByTag.get(name);
      if (timing == null) {
        timing = new TimingReader(name, Collections.emptyList());
      }
      return new TimeSeriesFormatter(total, timing);
    }
  }

  /**
   * Formats the entries, root and total of one series as seconds and percent of a base range,
   * defaulting to the series' own root.
   */
  static class TimeSeriesFormatter {
    private TimingEntry baseDuration;

    private Timing series;

    private Map<String, TimingEntry> entriesByKey;

    public TimeSeriesFormatter(Timing timeSeries) {
      this(timeSeries.rootEntry(), timeSeries);
    }

    public TimeSeriesFormatter(TimingEntry range, Timing series) {
      this.baseDuration = range;
      this.series = series;
      this.entriesByKey = new LinkedHashMap<>();
      // If two entries share a tag, the later one replaces the earlier in the lookup.
      series.entries().forEach(e -> entriesByKey.put(e.tag(), e));
    }

    public final String formatEntry(String key) {
      TimingEntry entry = entriesByKey.get(key);
      if (entry == null) {
        // Placeholder returned for a key the series does not contain.
        return "    N/A";
      }
      return formatTimeRange(entry, baseDuration);
    }

    public final String formatTotal() {
      return formatTimeRange(series.rootEntry(), baseDuration);
    }

    /**
     * Uses the series' total entry, which may differ from its root entry.
     */
    public final String formatOther() {
      return formatTimeRange(series.totalEntry(), baseDuration);
    }

    /**
     * An absent entry yields 0 rather than an exception, which callers subtract from directly.
     */
    public long getSegmentDuration(TimeUnit unit, String entryName) {
      TimingEntry entry = entriesByKey.get(entryName);
      return entry == null ? 0L : entry.duration(unit);
    }

    public long getTotalMs() {
      return series.rootEntry().duration(MILLISECONDS);
    }
  }
}
