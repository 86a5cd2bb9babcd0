/*
 * Gathers timings and per-method, per-class and per-run test-generation counts, and writes them
 * out as one pretty-printed structured report. Callers drive the timing through
 * startGeneration/recordGenerationTime, markPhaseStart/recordPhaseTime and the timer start, stop
 * and end methods; the listener in this package is one such caller. All counts are read from the
 * shared TestGenerationReportManager only when write runs. write converts every duration to
 * seconds, turns messages into codes through the ExceptionFormatter, and serializes the assembled
 * StructuredReport to the given stream. Start instants default to the moment this object was
 * created, so each start call must come before its matching record call.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.stream.Subscription;
import com.zalviren.cover.commons.timing.DefaultTimer;
import com.zalviren.cover.commons.timing.Timer;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.logging.LogConfig;
import com.zalviren.cover.message.BaseMessage;
import lombok.SneakyThrows;

import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Collects the run metrics and writes the structured report.
 */
public class StructuredReportManager {
	private final String projectName;
	private final String projectVersion;
	private final ZonedDateTime runTimestamp;

	/**
	 * Defaults to construction time, so recordGenerationTime without a prior startGeneration
	 * measures from when this object was created.
	 */
	private Instant generationStart = Instant.now();
	private Duration generationDuration = Duration.ZERO;

	/**
	 * Like generationStart, this falls back to construction time if markPhaseStart is never
	 * called.
	 */
	private Instant phaseStart = Instant.now();
	private Duration phaseDuration = Duration.ZERO;

	private Timer analysisTimer = new DefaultTimer();
	/**
	 * Zero until setUntrackedPluginMetrics sets both this and reportTime to minus one second,
	 * which the report shows as -1.0.
	 */
	private Duration pluginTime = Duration.ZERO;

	private final Timer testGenerationTimer = new DefaultTimer();

	private final Timer methodGenerationTimer = new DefaultTimer();
	private final Timer classGenerationTimer = new DefaultTimer();
	private final Timer validationTimer = new DefaultTimer();

	private Duration reportTime = Duration.ZERO;

	private final ExceptionFormatter formatter = ExceptionFormatter.getInstance(); // required to format error codes

	private final com.zalviren.cover.report.TestGenerationReportManager testGenerationReport;
	/**
	 * write reports each entry with the validation success code as the formatter fallback, and
	 * passes the keys to ErrorCodeSummary.
	 */
	private final Map<Optional<BaseMessage>, Long> reasonCounts = new LinkedHashMap<>();

	/**
	 * Stored as given and copied into the run metrics unchanged, unlike the Duration fields, which
	 * write converts to seconds.
	 */
	private double indexQueryTime = 0.0;

	static {
		// obtains the logger for this class; the result is not kept
		LogConfig.getLoggerFor(StructuredReportManager.class);
	}

	/**
	 * Stays null until setFailedTests is called; a null list and an empty list both leave the
	 * validation section out of the report.
	 */
	private List<String> failedTests = null;


	public StructuredReportManager(final String projectName, final String projectVersion,
								   final ZonedDateTime runTimestamp, final TestGenerationReportManager testGenerationReport) {
		this.projectName = projectName;
		this.projectVersion = projectVersion;
		this.runTimestamp = runTimestamp;
		this.testGenerationReport = testGenerationReport;
	}

	/**
	 * Also starts the method and class timers, so endMethodTimer and endClassTimer measure from
	 * this call.
	 */
	public final void startGeneration(final Instant now) {
		this.generationStart = now;

		// start the method and class timers
		methodGenerationTimer.start();
		classGenerationTimer.start();
	}

	/**
	 * Measured from the instant given to startGeneration; a now earlier than that start gives a
	 * negative duration.
	 */
	public final void recordGenerationTime(final Instant now) {
		this.generationDuration = Duration.between(this.generationStart, now);
	}

	/**
	 * Mark the start of a phase.
	 */
	public final void markPhaseStart(final Instant now) {
		this.phaseStart = now;
	}

	/**
	 * Pairs with markPhaseStart; only the latest phase is kept, because each call overwrites
	 * phaseDuration.
	 */
	public final void recordPhaseTime(final Instant now) {
		this.phaseDuration = Duration.between(this.phaseStart, now);
	}

	public final void endMethodTimer() {
		this.methodGenerationTimer.stop();
	}

	public final void endClassTimer() {
		this.classGenerationTimer.stop();
	}

	public final void startTestTimer() {
		this.testGenerationTimer.start();
	}

	public final void stopTestTimer() {
		this.testGenerationTimer.stop();
	}

	public final void startValidationTimer() {
		this.validationTimer.start();
	}

	public final void stopValidationTimer() {
		this.validationTimer.stop();
	}

	/**
	 * Lombok's SneakyThrows lets checked exceptions from serialization leave this method without
	 * being declared.
	 */
	@SneakyThrows
	public final void write(final OutputStream outputStream) {
		// Durations become seconds with millisecond precision, and timers are read through
		// getElapsedNanos at the moment write runs.
		final RunMetrics run = new RunMetrics(
			toSeconds(this.phaseDuration),
			this.elapsedSeconds(this.analysisTimer),
			toSeconds(this.pluginTime),
			this.elapsedSeconds(this.testGenerationTimer),
			this.elapsedSeconds(this.methodGenerationTimer),
			this.elapsedSeconds(this.classGenerationTimer),
			this.indexQueryTime,
			this.elapsedSeconds(this.validationTimer),
			toSeconds(this.reportTime),
			toSeconds(this.generationDuration),
			this.projectName,
			this.projectVersion,
			this.runTimestamp);

		// One entry per method that has a recorded testability, in the order these were first
		// recorded, so getMethodTestability always finds a value for these ids.
		final Set<Member> methodIds = this.testGenerationReport.getMethodIdentifiers();
		final List<MethodMetrics> methods = new ArrayList<>();
		for (final Member id : methodIds) {
			final String testability = formatter.getCode(this.testGenerationReport.getMethodTestability(id), formatter.getTestabilitySuccessCode());
			// A method with no recorded reason gets an UnexpectedMessage from getMethodReason, so
			// it shows an error code rather than the success code.
			final String reason = formatter.getCode(this.testGenerationReport.getMethodReason(id), formatter.getReasonSuccessCode());
			// toReasonCodeCounts maps an empty Optional, meaning a complete test, to the reason
			// success code. For example, two complete tests and one failure with message X give
			// the entries (success, 2) and (code of X, 1).
			final List<CodeMetrics> testCounts = TestGenerationReportManager.toReasonCodeCounts(this.testGenerationReport.getMethodTestReasons(id)).entrySet().stream()
				.map(entry -> new CodeMetrics(entry.getKey(), entry.getValue()))
				.collect(Collectors.toList());
			final List<CodeMetrics> warnings = this.testGenerationReport.getMethodWarnings(id).entrySet().stream()
				.map(entry -> new CodeMetrics(formatter.getCode(entry.getKey()), entry.getValue()))
				.collect(Collectors.toList());

			methods.add(new MethodMetrics(
				id,
				testability,
				reason,
				testCounts,
				this.testGenerationReport.getMethodCompleteTestCount(id),
				this.testGenerationReport.getMethodIncompleteTestCount(id),
				warnings,
				this.testGenerationReport.getMethodLineNumbers(id)));
		}

		// Class names come from recorded testabilities, so a class appears only if
		// setMethodTestability was called for at least one of its methods.
		final Set<String> classNames = this.testGenerationReport.getClassNames();
		final List<ClassMetrics> classes = new ArrayList<>();
		for (final String cls : classNames) {
			final List<CodeMetrics> testability = TestGenerationReportManager.toCodeCounts(this.testGenerationReport.getClassMethodTestabilities(cls), formatter.getTestabilitySuccessCode()).entrySet().stream()
				.map(entry -> new CodeMetrics(entry.getKey(), entry.getValue()))
				.collect(Collectors.toList());
			final List<CodeMetrics> classMethodReasonCounts = TestGenerationReportManager.toReasonCodeCounts(this.testGenerationReport.getClassMethodReasons(cls)).entrySet().stream()
				.map(entry -> new CodeMetrics(entry.getKey(), entry.getValue()))
				.collect(Collectors.toList());
			final List<CodeMetrics> testReasonCounts = TestGenerationReportManager.toReasonCodeCounts(this.testGenerationReport.getClassTestReasons(cls)).entrySet().stream()
				.map(entry -> new CodeMetrics(entry.getKey(), entry.getValue()))
				.collect(Collectors.toList());
			final List<CodeMetrics> warnings = this.testGenerationReport.getClassWarnings(cls).entrySet().stream()
				.map(entry -> new CodeMetrics(formatter.getCode(entry.getKey()), entry.getValue()))
				.collect(Collectors.toList());
			// Sums the counts of the method reasons recorded for the class, which equals the
			// number of method-reason entries; for example, {A=2, empty=3} gives 5.
			final long skeletonsCount = this.testGenerationReport.getClassMethodReasons(cls).entrySet().stream()
				.collect(Collectors.summingLong(x -> x.getValue()));

			classes.add(new ClassMetrics(
				cls,
				testability,
				classMethodReasonCounts,
				testReasonCounts,
				this.testGenerationReport.getClassCompleteTestCount(cls),
				this.testGenerationReport.getClassIncompleteTestCount(cls),
				skeletonsCount,
				warnings));
		}

		// Gathers each distinct message seen in the run: first the test reasons, then the method
		// reasons, then the warnings wrapped in Optional so that all share one type. The set drops
		// duplicates and keeps first-seen order.
		final Set<Optional<BaseMessage>> codes = new LinkedHashSet<>();
		codes.addAll(this.testGenerationReport.getRunTestReasons().keySet());
		codes.addAll(this.testGenerationReport.getRunMethodReasons().keySet());
		codes.addAll(this.testGenerationReport.getRunWarnings().keySet().stream()
			.map(Optional::of)
			.collect(Subscription.toLinkedSet()));
		final ValidationMetrics validationMetrics = this.failedTests == null || this.failedTests.isEmpty() ? null : new ValidationMetrics(this.failedTests);
		final SummaryMetrics summary = new SummaryMetrics(
			TestGenerationReportManager.toCodeCounts(this.testGenerationReport.getRunMethodTestabilities(), formatter.getTestabilitySuccessCode()).entrySet().stream()
				.map(entry -> new CodeMetrics(entry.getKey(), entry.getValue()))
				.collect(Collectors.toList()),
			TestGenerationReportManager.toReasonCodeCounts(this.testGenerationReport.getRunMethodReasons()).entrySet().stream()
				.map(entry -> new CodeMetrics(entry.getKey(), entry.getValue()))
				.collect(Collectors.toList()),
			TestGenerationReportManager.toReasonCodeCounts(this.testGenerationReport.getRunTestReasons()).entrySet().stream()
				.map(entry -> new CodeMetrics(entry.getKey(), entry.getValue()))
				.collect(Collectors.toList()),
			this.reasonCounts.entrySet().stream()
				.map(entry -> new CodeMetrics(this.formatter.getCode(entry.getKey(), this.formatter.getValidationSuccessCode()), entry.getValue()))
				.collect(Collectors.toList()),
			this.testGenerationReport.getRunCompleteTestCount(),
			this.testGenerationReport.getRunIncompleteTestCount(),
			this.testGenerationReport.getRunSkeletonTestCount(),
			this.testGenerationReport.getClassNames().size(),
			testGenerationReport.getMethodIdentifiers().size(),
			this.testGenerationReport.getRunWarnings().entrySet().stream()
				.map(entry -> new CodeMetrics(this.formatter.getCode(entry.getKey()), entry.getValue()))
				.collect(Collectors.toList()));

		// ErrorCodeSummary receives the run codes, the testability messages and the validation
		// messages as separate sets; only its Codes field goes into the report.
		final ErrorCodeSummary errorCodes = new ErrorCodeSummary(codes, this.testGenerationReport.getRunMethodTestabilities().keySet(), this.reasonCounts.keySet());
		final StructuredReport report = new StructuredReport(run, methods, classes, summary, errorCodes.Codes, validationMetrics);

		// Serializes the report in pretty-printed form with the mapper provided by
		// StructuredReport.
		StructuredReport.getMapper().writerWithDefaultPrettyPrinter().writeValue(outputStream, report);
	}

	/**
	 * Counts tests across the run whose recorded reason is empty.
	 */
	public long getTotalTestsCount() {
		return this.testGenerationReport.getRunCompleteTestCount();
	}

	/**
	 * Marks plugin and report times as not measured: each becomes minus one second, which
	 * toSeconds writes as -1.0.
	 */
	public void setUntrackedPluginMetrics() {
		this.pluginTime = Duration.ofSeconds(-1);
		this.reportTime = Duration.ofSeconds(-1);
	}

	private static double toSeconds(final Duration duration) {
		// Keeps millisecond precision only: 1,500,000,000 ns gives 1500 ms and 1.5, while 999,999
		// ns gives 0 ms and 0.0.
		return duration.toMillis() / 1000.0;
	}

	private double elapsedSeconds(final Timer timer) {
		final Duration d = Duration.ofNanos(timer.getElapsedNanos());
		return toSeconds(d);
	}

	public void setIndexQueryTime(final double amount) {
		this.indexQueryTime = amount;
	}

	/**
	 * Provide a list of names of failed tests.
	 *
	 * A non-empty list becomes part of the report.
	 */
	public void setFailedTests(final List<String> failedTests) {
		this.failedTests = failedTests;
	}
}
