/*
 * Builds the plain-text progress and summary lines of a test-generation run, each paired with a
 * MessageVisibility that says where it may be shown. Totals of methods and classes are fixed at
 * construction from the member list. Every count of finished methods, classes, tests and reasons
 * is read from the TestGenerationReportManager at the moment a report method is called, so the
 * fractions reflect how far that manager has got. Per-group and per-class reports prefix each line
 * with a padded [done/total] fraction. The run summary aligns method counts to a fixed column and
 * groups reasons by testability category.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.stream.Subscription;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.exceptionreporting.MessageVisibility;
import com.zalviren.cover.messages.Messages2;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.limitation.ClassLoadingMessage;
import com.zalviren.cover.message.testability.TestabilityMessage;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.atteo.evo.inflector.English;

public class TextualReportGenerator {
	/**
	 * Supplies each message's code, text, detail and visibility to the line formatters below.
	 */
	private final ExceptionFormatter exceptionFormatter = ExceptionFormatter.getInstance();
	private final TestGenerationReportManager reportManager;
	/**
	 * Collects the paths passed to recordTestFile; the getter returns this same object, so callers
	 * see later additions.
	 */
	private final ReportStatistics<Path> testFileStatistics = new ReportStatistics<>();
	/**
	 * Total of members given to the constructor, duplicates included; the denominator of every
	 * method fraction and the summary's method total.
	 */
	private final int methodCount;
	/**
	 * Number of distinct class names among those members, e.g. three members from two classes
	 * gives 2.
	 */
	private final int classCount;

	public TextualReportGenerator(List<Member> members, TestGenerationReportManager reportManager) {
		this.reportManager = reportManager;
		methodCount = members.size();
		classCount = (int) members.stream().map(member -> member.className).distinct().count();
	}

	public ReportStatistics<Path> getTestFileReportStatistics() {
		return testFileStatistics;
	}

	public final void recordTestFile(Path path) {
		testFileStatistics.add(path);
	}

	public final TexualReportLine getCallableSummary() {
		// English.plural picks the singular or plural noun from the count, giving e.g. "Found 1
		// callable method in 1 class" or "Found 4 callable methods in 2 classes".
		return new TexualReportLine(MessageFormat.format("Found {0} callable {1} in {2} {3}", methodCount,
				English.plural("method", methodCount), classCount, English.plural("class", classCount)),
				MessageVisibility.SHOW_ALWAYS);
	}

	public final List<TexualReportLine> createMethodGroupReport(ClassUnderTest group) {
		List<TexualReportLine> lines = new ArrayList<>();
		lines.addAll(createMethodLines(group));
		// One fraction prefixes all detail lines, e.g. " [5/12]" when the manager has finished 5
		// of 12 methods.
		String progress = formatFraction(reportManager.getFinishedGenerationMethodCount(), methodCount);
		List<TexualReportLine> details = new ArrayList<>();

		// the group reason is only reported when no partial tests were written
		if (reportManager.getMethodGroupIncompleteTestCount(group) <= 0L) {
			Optional<? extends BaseMessage> groupReason = reportManager.getMethodGroupReason(group);
			if (groupReason.isPresent()) {
				// The group reason goes out at verbose visibility, unlike the test reasons and
				// warnings below, which are log-file only.
				details.addAll(indentLines(
						formatMessageLines(group, groupReason.get(), MessageVisibility.SHOW_VERBOSE), progress));
			}
		}

		// Absent entries in the per-test reason list are dropped, so the header is written only
		// when at least one test has a reason.
		List<BaseMessage> testReasons = reportManager.getMethodGroupTestReasonsList(group).stream()
				.filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
		if (!testReasons.isEmpty()) {
			List<TexualReportLine> reasonLines = new ArrayList<>();
			reasonLines.add(new TexualReportLine(Messages2.TEST_REASONS_HEADER, MessageVisibility.SHOW_LOGFILE_ONLY));
			reasonLines.addAll(testReasons.stream()
					.map(reason -> formatMessageLines(group, reason, MessageVisibility.SHOW_LOGFILE_ONLY))
					.flatMap(Collection::stream).collect(Collectors.toList()));
			details.addAll(indentLines(reasonLines, progress));
		}

		List<? extends BaseMessage> warnings = reportManager.getMethodGroupWarningsList(group);
		if (!warnings.isEmpty()) {
			List<TexualReportLine> warningLines = new ArrayList<>();
			if (!warnings.isEmpty()) {
				warningLines.add(new TexualReportLine(Messages2.WARNINGS_HEADER, MessageVisibility.SHOW_LOGFILE_ONLY));
			}
			warningLines.addAll(warnings.stream()
					.map(warning -> formatMessageLines(group, warning, MessageVisibility.SHOW_LOGFILE_ONLY))
					.flatMap(Collection::stream).collect(Collectors.toList()));
			details.addAll(indentLines(warningLines, progress));
		}

		// Detail lines always follow the method lines and count lines produced by
		// createMethodLines.
		lines.addAll(details);
		return lines;
	}

	public final List<TexualReportLine> createClassReport(String className) {
		List<TexualReportLine> lines = new ArrayList<>();
		// The class fraction uses how many class names the manager holds at this call, and the
		// same fraction prefixes every line of this class.
		int finishedClasses = reportManager.getClassNames().size();
		lines.add(new TexualReportLine(MessageFormat.format("{0} {1}", formatFraction(finishedClasses, classCount), className),
				MessageVisibility.SHOW_ALWAYS));
		// The complete-test line is written even for a zero count; the partial line only when the
		// count is positive.
		long completeTests = reportManager.getClassCompleteTestCount(className);
		lines.add(new TexualReportLine(MessageFormat.format("{0}   {1} {2}", formatFraction(finishedClasses, classCount),
				Messages2.COMPLETE_TESTS_LABEL, completeTests), MessageVisibility.SHOW_ALWAYS));
		long partialTests = reportManager.getClassIncompleteTestCount(className);
		if (partialTests > 0L) {
			lines.add(new TexualReportLine(MessageFormat.format("{0}   {1} {2}", formatFraction(finishedClasses, classCount),
					Messages2.PARTIAL_TESTS_LABEL, partialTests), MessageVisibility.SHOW_ALWAYS));
		}
		return lines;
	}

	private List<TexualReportLine> createMethodLines(ClassUnderTest group) {
		List<TexualReportLine> lines = new ArrayList<>();
		// Starts as many places before the manager's finished count as the group has methods, so
		// the last method carries the finished count: with 10 finished and 3 methods, the lines
		// read 8, 9 and 10 out of methodCount.
		long methodIndex = reportManager.getFinishedGenerationMethodCount() - group.getMethods().size();
		for (Member member : group.getMethods()) {
			// Incremented inside the call, so the first member already gets start + 1.
			String progress = formatFraction(methodIndex += 1L, methodCount);
			lines.add(new TexualReportLine(MessageFormat.format("    {0} {1}.{2}", progress, member.className,
					member.methodName), MessageVisibility.SHOW_VERBOSE));
		}
		// After the loop methodIndex equals the finished count, which then prefixes the count
		// lines.
		String progress = formatFraction(methodIndex, methodCount);
		long completeTests = reportManager.getMethodGroupCompleteTestCount(group);
		// Zero counts produce no line.
		if (completeTests > 0L) {
			lines.add(formatCountLine(progress, Messages2.COMPLETE_TESTS_LABEL, completeTests));
		}
		long partialTests = reportManager.getMethodGroupIncompleteTestCount(group);
		if (partialTests > 0L) {
			lines.add(formatCountLine(progress, Messages2.PARTIAL_TESTS_LABEL, partialTests));
		}
		return lines;
	}

	private static TexualReportLine formatCountLine(String progress, String label, long count) {
		return new TexualReportLine(MessageFormat.format("    {0}   {1} {2}", progress, label, count),
				MessageVisibility.SHOW_VERBOSE);
	}

	private static List<TexualReportLine> indentLines(List<TexualReportLine> lines, String progress) {
		// Each line is split on the platform line separator and every piece becomes its own line
		// with the progress prefix and the original visibility; String.split drops trailing empty
		// pieces.
		return lines.stream()
				.flatMap(line -> Stream.of(line.getLine().split(System.lineSeparator()))
						.map(text -> new TexualReportLine(MessageFormat.format("    {0}   {1}", progress, text),
								line.getLoggingDestination())))
				.collect(Collectors.toList());
	}

	private List<TexualReportLine> formatMessageLines(ClassUnderTest group, BaseMessage message,
			MessageVisibility visibility) {
		List<TexualReportLine> lines = new ArrayList<>();
		// A support-only message is announced by a placeholder line at the caller's visibility,
		// while its code line and detail lines are set to SHOW_SUPPORT_ONLY.
		boolean supportOnly = exceptionFormatter.getVisibility(message).equals(MessageVisibility.SHOW_SUPPORT_ONLY);
		if (supportOnly) {
			lines.add(new TexualReportLine(Messages2.SUPPORT_ONLY_MESSAGE, visibility));
		}
		// The code line reads "code: text"; the detail follows, split into lines that are each
		// indented by two spaces.
		lines.add(new TexualReportLine(MessageFormat.format("{0}: {1}", exceptionFormatter.getCode(message),
				exceptionFormatter.formatMessage(message, group)),
				supportOnly ? MessageVisibility.SHOW_SUPPORT_ONLY : visibility));
		lines.addAll(splitIntoLines(exceptionFormatter.formatDetail(message, group),
				supportOnly ? MessageVisibility.SHOW_SUPPORT_ONLY : visibility));
		return lines;
	}

	private static List<TexualReportLine> splitIntoLines(String text, MessageVisibility visibility) {
		return Stream.of(text.split(System.lineSeparator()))
				.map(line -> new TexualReportLine(MessageFormat.format("  {0}", line), visibility))
				.collect(Collectors.toList());
	}

	public final List<TexualReportLine> createRunSummary() {
		List<TexualReportLine> lines = new ArrayList<>();
		// The blank line separates the summary from earlier output.
		lines.add(new TexualReportLine("", MessageVisibility.SHOW_ALWAYS));
		lines.add(new TexualReportLine(Messages2.SUMMARY_HEADER, MessageVisibility.SHOW_ALWAYS));
		lines.add(new TexualReportLine(Messages2.SUMMARY_SEPARATOR, MessageVisibility.SHOW_ALWAYS));
		lines.add(new TexualReportLine(padToColumn(Messages2.TOTAL_METHODS_LABEL, methodCount),
				MessageVisibility.SHOW_ALWAYS));

		List<TexualReportLine> testLines = new ArrayList<>();
		long completeTests = reportManager.getRunCompleteTestCount();
		if (completeTests > 0L) {
			String text = MessageFormat.format(Messages2.TESTS_CREATED_FORMAT, completeTests,
					English.plural("test", (int) completeTests));
			// Tested methods are the value stored under the absent-reason key of the run's
			// method-reason map, or 0 when no such key exists.
			long testedMethods = reportManager.getRunMethodReasons().entrySet().stream()
					.filter(entry -> !entry.getKey().isPresent()).findFirst().map(entry -> entry.getValue())
					.orElse(0L);
			testLines.add(new TexualReportLine(padToColumn(text, (int) testedMethods), MessageVisibility.SHOW_ALWAYS));
		}
		long partialTests = reportManager.getRunIncompleteTestCount();
		if (partialTests > 0L) {
			String text = MessageFormat.format(Messages2.TESTS_CREATED_FORMAT, partialTests,
					English.plural("partial test", (int) partialTests));
			// Partially tested methods are counted per method identifier with at least one
			// incomplete test, independently of the reason map.
			long partiallyTestedMethods = reportManager.getMethodIdentifiers().stream()
					.filter(method -> reportManager.getMethodIncompleteTestCount(method) > 0L).count();
			testLines.add(new TexualReportLine(padToColumn(text, (int) partiallyTestedMethods),
					MessageVisibility.SHOW_ALWAYS));
		}
		lines.addAll(testLines);
		lines.add(new TexualReportLine("", MessageVisibility.SHOW_ALWAYS));

		// Reasons are split into three maps by message type and category; each map keeps only
		// present keys, which formatReasonLines relies on when it calls get.
		Map<Optional<BaseMessage>, Long> notValuableReasons = reportManager.getRunMethodReasons().entrySet().stream()
				.filter(entry -> entry.getKey().isPresent() && entry.getKey().get() instanceof TestabilityMessage
						&& ((TestabilityMessage) entry.getKey().get()).category()
								.equals(TestabilityMessage.Category.NOT_VALUABLE_TO_TEST))
				.collect(Subscription.toLinkedHashMap(entry -> entry.getKey(), entry -> entry.getValue()));
		Map<Optional<BaseMessage>, Long> notTestableReasons = reportManager.getRunMethodReasons().entrySet().stream()
				.filter(entry -> entry.getKey().isPresent() && entry.getKey().get() instanceof TestabilityMessage
						&& ((TestabilityMessage) entry.getKey().get()).category()
								.equals(TestabilityMessage.Category.NOT_TESTABLE))
				.collect(Subscription.toLinkedHashMap(entry -> entry.getKey(), entry -> entry.getValue()));
		Map<Optional<BaseMessage>, Long> otherReasons = reportManager.getRunMethodReasons().entrySet().stream()
				.filter(entry -> entry.getKey().isPresent() && !(entry.getKey().get() instanceof TestabilityMessage))
				.collect(Subscription.toLinkedHashMap(entry -> entry.getKey(), entry -> entry.getValue()));
		// Category counts are sums of the per-reason method counts.
		long notValuableCount = notValuableReasons.values().stream().collect(Collectors.summingLong(count -> count));
		long notTestableCount = notTestableReasons.values().stream().collect(Collectors.summingLong(count -> count));
		// This count is not summed from otherReasons: it counts methods with no complete test
		// whose own reason is present and not a TestabilityMessage, so it can differ from the
		// total of the listed reasons.
		long otherCount = reportManager.getMethodIdentifiers().stream()
				.filter(method -> reportManager.getMethodCompleteTestCount(method) == 0L)
				.filter(method -> {
					Optional<?> reason = reportManager.getMethodReason(method);
					return reason.isPresent() && !(reason.get() instanceof TestabilityMessage);
				}).count();

		// The whole reason block, class-loading failures included, is written only when at least
		// one of the three counts is non-zero.
		if (notValuableCount != 0L || notTestableCount != 0L || otherCount != 0L) {
			List<TexualReportLine> reasonLines = new ArrayList<>();
			if (notValuableCount > 0L) {
				reasonLines.addAll(createReasonSection(padToColumn(Messages2.NOT_VALUABLE_HEADER, (int) notValuableCount),
						notValuableReasons, notValuableCount));
			}
			if (notTestableCount > 0L) {
				reasonLines.addAll(createReasonSection(padToColumn(Messages2.NOT_TESTABLE_HEADER, (int) notTestableCount),
						notTestableReasons, notTestableCount));
			}
			// Called without a guard, because createReasonSection returns nothing when otherCount
			// is zero.
			reasonLines.addAll(createReasonSection(padToColumn(Messages2.OTHER_REASONS_HEADER, (int) otherCount),
					otherReasons, otherCount));
			// Class-loading failures are taken from all reasons, reduced to distinct non-null
			// class names and listed by binary name.
			Collection<TexualReportLine> classLoadingLines = reportManager.getAllReasons().stream()
					.filter(message -> message instanceof ClassLoadingMessage)
					.map(message -> ((ClassLoadingMessage) message).className).filter(Objects::nonNull).distinct()
					.map(className -> new TexualReportLine(className.getBinaryClassName(), MessageVisibility.SHOW_ALWAYS))
					.collect(Collectors.toList());
			if (classLoadingLines.size() > 0) {
				reasonLines.add(new TexualReportLine(Messages2.CLASS_LOADING_FAILURES_HEADER,
						MessageVisibility.SHOW_ALWAYS));
				reasonLines.addAll(classLoadingLines);
			}
			lines.addAll(reasonLines);
		}
		return lines;
	}

	private static String padToColumn(String text, int count) {
		// the singular form carries a trailing space so both forms have the same width
		String methods = count == 1 ? "1 method " : count + " methods";
		// Right-aligns the count to column 62: text of 20 characters with count 5 gets 33 spaces
		// before "5 methods", 62 in all; with count 1 the same 33 spaces precede "1 method", so
		// the numbers line up. Text too long for the column gets no padding, not even a separating
		// space.
		int padding = Math.max(0, 62 - (text.length() + methods.length()));
		StringBuffer buffer = new StringBuffer(padding);
		for (int i = 0; i < padding; i++) {
			buffer.append(" ");
		}
		return text + buffer.toString() + StringUtils.stripEnd(methods, " ");
	}

	private List<TexualReportLine> createReasonSection(String header, Map<Optional<BaseMessage>, Long> reasons,
			long count) {
		// A non-positive count yields neither the header nor any reason line.
		if (count <= 0L) {
			return Collections.emptyList();
		}
		List<TexualReportLine> lines = new ArrayList<>();
		lines.add(new TexualReportLine(header, MessageVisibility.SHOW_ALWAYS));
		lines.addAll(formatReasonLines(reasons));
		return lines;
	}

	private List<TexualReportLine> formatReasonLines(Map<Optional<BaseMessage>, Long> reasons) {
		return reasons.entrySet().stream()
				.sorted(Comparator.<Map.Entry<Optional<BaseMessage>, Long>>comparingLong(Map.Entry::getValue).reversed()
						.thenComparing(entry -> exceptionFormatter.getCode(entry.getKey().get())))
				.map(entry -> {
					BaseMessage message = entry.getKey().get();
					long count = entry.getValue();
					// Each line takes the message's own visibility; support-only messages show the
					// placeholder text instead of the message.
					MessageVisibility visibility = exceptionFormatter.getVisibility(message);
					return Collections.singletonList(new TexualReportLine(MessageFormat.format("{0} {1}: {2}",
							String.format("%5d", count), exceptionFormatter.getCode(message),
							visibility == MessageVisibility.SHOW_SUPPORT_ONLY ? Messages2.SUPPORT_ONLY_MESSAGE
									: exceptionFormatter.formatMessage(message)),
							visibility));
				}).flatMap(Collection::stream).collect(Collectors.toList());
	}

	private static String formatFraction(long current, long total) {
		int currentLength = Long.toString(current).length();
		int padding = Long.toString(total).length() - currentLength;
		// The # pattern prints the numbers without grouping separators.
		String fraction = MessageFormat.format("[{0,number,#}/{1,number,#}]", current, total);
		// Left-pads by the digit difference between total and current, so "[7/120]" becomes "
		// [7/120]", as wide as "[120/120]"; when current has more digits, the padding is negative
		// and leftPad leaves the string unchanged.
		return StringUtils.leftPad(fraction, fraction.length() + padding);
	}
}
