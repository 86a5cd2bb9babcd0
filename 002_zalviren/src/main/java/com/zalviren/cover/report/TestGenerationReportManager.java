/*
 * Accumulates test-generation messages at four levels (per method, per method group given as a
 * ClassUnderTest, per class name and per run) and answers count queries over them for reporting.
 * Each record or set call fans one message out to several levels at once, so callers never update
 * the levels separately. An empty Optional stands for success: it counts as a complete test and
 * toCodeCounts maps it to a success code, while a present message counts as incomplete. The
 * per-method and per-group single-value maps keep the first value recorded, but the class and run
 * collections take every call, so repeated calls count again there. clear resets every level.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.adt.MultiMap;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.commons.reflect.Member;
import com.zalviren.cover.commons.stream.Subscription;
import com.zalviren.cover.exceptionreporting.ExceptionFormatter;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * This class tracks each message recorded for the report.
 * It relies on the other classes to update it.
 * Other classes, in turn, can request information from this class.
 */
public class TestGenerationReportManager {

	// reason recorded against each method
	private final Map<Member, Optional<BaseMessage>> methodReasons = new LinkedHashMap<>();

	/**
	 * Every test reason of a group is copied to each of the group's methods, so one group test
	 * with three methods adds one entry for each of the three.
	 */
	private final MultiMap<Member, Optional<BaseMessage>> testReasonsByMethod = new MultiMap<>();
	private final MultiMap<Member, BaseMessage> warningsByMethod = new MultiMap<>();
	private final Map<Member, Optional<BaseMessage>> methodTestability = new LinkedHashMap<>();
	/**
	 * Skeleton tests per method; a method never in a skeleton group has no key and reads as 0.
	 */
	private final Map<Member, Long> methodSkeletonCounts = new LinkedHashMap<>();

	/**
	 * Keeps the first line-number list recorded per method; later calls never replace it.
	 */
	private final Map<Member, List<Integer>> methodLineNumbers = new LinkedHashMap<>();

	// per method group metrics
	private final Map<ClassUnderTest, Optional<BaseMessage>> methodGroupReasons =
		new LinkedHashMap<>();

	/**
	 * Every test reason for a group in call order, including the empty ones for complete tests.
	 */
	private final MultiMap<ClassUnderTest, Optional<BaseMessage>> methodGroupTestReasons =
		new MultiMap<>();

	private final MultiMap<ClassUnderTest, BaseMessage> methodGroupWarnings =
		new MultiMap<>();

	private final Map<ClassUnderTest, Long> methodGroupSkeletonCounts =
		new LinkedHashMap<>();

	// per class metrics
	private final MultiMap<String, Optional<BaseMessage>> classMethodReasons = new MultiMap<>();
	private final MultiMap<String, Optional<BaseMessage>> classTestReasons = new MultiMap<>();
	private final MultiMap<String, BaseMessage> classWarnings = new MultiMap<>();
	/**
	 * Holds each testability recorded for a method of the class; its keys define getClassNames.
	 */
	private final MultiMap<String, Optional<BaseMessage>> classMethodTestabilities = new MultiMap<>();
	private final Map<String, Long> classSkeletonCounts = new LinkedHashMap<>();

	// per run metrics
	private final List<Optional<BaseMessage>> runMethodReasons = new ArrayList<>();
	private final List<Optional<BaseMessage>> runTestReasons = new ArrayList<>();
	private final List<BaseMessage> runWarnings = new ArrayList<>();
	private final List<Optional<BaseMessage>> runMethodTestabilities = new ArrayList<>();
	/**
	 * Incremented once per recordGroupSkeleton call, however many methods the group has.
	 */
	private long skeletonTestCount = 0L;

	/**
	 * Clears every level, including the run totals, so the instance can record a new run from
	 * empty.
	 */
	public final void clear() {
		this.methodReasons.clear();
		this.testReasonsByMethod.clear();
		this.warningsByMethod.clear();
		this.methodTestability.clear();
		this.methodSkeletonCounts.clear();
		this.methodLineNumbers.clear();

		this.methodGroupReasons.clear();
		this.methodGroupTestReasons.clear();
		this.methodGroupWarnings.clear();
		this.methodGroupSkeletonCounts.clear();

		this.classMethodReasons.clear();
		this.classTestReasons.clear();
		this.classWarnings.clear();
		this.classMethodTestabilities.clear();
		this.classSkeletonCounts.clear();

		this.runMethodReasons.clear();
		this.runTestReasons.clear();
		this.runWarnings.clear();
		this.runMethodTestabilities.clear();
		this.skeletonTestCount = 0;
	}

	/**
	 * Save the line numbers for the given methods, unless already recorded.
	 */
	public void setMethodLineNumbers(final Collection<Member> methods, final Function<Member, List<Integer>> numbers) {
		// Methods already recorded are filtered out before numbers is applied, so the function
		// runs only for methods not yet stored.
		methods.stream()
			.filter(m -> !this.methodLineNumbers.containsKey(m))
			.forEach(m -> {
				this.methodLineNumbers.putIfAbsent(m, numbers.apply(m));
			});
	}

	/**
	 * Save the line numbers for a single method, unless already recorded.
	 *
	 * @param method  The method to record line numbers for.
	 * @param numbers A function to obtain the line numbers.
	 */
	public void setMethodLineNumbers(final Member method, final Function<Member, List<Integer>> numbers) {
		// Unlike the collection overload, numbers is applied even when a list is already stored,
		// since the argument of putIfAbsent is evaluated first; the result is then discarded.
		this.methodLineNumbers.putIfAbsent(method, numbers.apply(method));
	}

	/**
	 * The per-method map keeps the first testability, but the class and run lists append on every
	 * call, so calling this twice for one method counts it twice in getRunMethodsCount and in the
	 * class totals.
	 */
	public void setMethodTestability(final Member method, final Optional<BaseMessage> testable) {
		this.methodTestability.putIfAbsent(method, testable);
		this.classMethodTestabilities.put(method.getClassName(), testable);
		this.runMethodTestabilities.add(testable);
	}

	/**
	 * Same fan-out as setMethodTestability: the first reason stays per method, while each call
	 * adds to the class and run lists.
	 */
	public void setMethodReason(final Member method, final Optional<BaseMessage> reason) {
		this.methodReasons.putIfAbsent(method, reason);
		this.classMethodReasons.put(method.getClassName(), reason);
		this.runMethodReasons.add(reason);
	}

	/**
	 * Applies the group reason to each method of the group, so a group of three methods adds three
	 * entries to the run's method reasons. A method with an earlier reason keeps that reason per
	 * method but still gains class and run entries.
	 */
	public void setMethodGroupReason(final ClassUnderTest methodGroup, final Optional<BaseMessage> reason) {
		this.methodGroupReasons.putIfAbsent(methodGroup, reason);
		final Consumer<Member> add = m -> {
			this.methodReasons.putIfAbsent(m, reason);
			this.classMethodReasons.put(m.getClassName(), reason);
			this.runMethodReasons.add(reason);
		};
		methodGroup.getMethods().forEach(add);
	}

	/**
	 * One skeleton adds 1 to the group, to each of its methods, to the run and to the class; a
	 * group of two methods raises two method counts but raises the run count by only 1.
	 */
	public final void recordGroupSkeleton(final ClassUnderTest methodGroup) {
		this.methodGroupSkeletonCounts.merge(methodGroup, 1L, Long::sum);
		methodGroup.getMethods().forEach(method -> this.methodSkeletonCounts.merge(method, 1L, Long::sum));
		this.skeletonTestCount += 1;
		this.classSkeletonCounts.merge(methodGroup.getClassName(), 1L, Long::sum);
	}

	/**
	 * A single test reason is counted once for the group, the class and the run, and once for
	 * every method in the group.
	 */
	public final void recordGroupReason(final ClassUnderTest methodGroup, final Optional<BaseMessage> reason) {
		this.methodGroupTestReasons.put(methodGroup, reason);
		this.classTestReasons.put(methodGroup.getClassName(), reason);
		this.runTestReasons.add(reason);
		methodGroup.getMethods().forEach(m -> this.testReasonsByMethod.put(m, reason));
	}

	public final void recordGroupWarning(final ClassUnderTest methodGroup, final BaseMessage warning) {
		this.methodGroupWarnings.put(methodGroup, warning);
		methodGroup.getMethods().forEach(m -> this.warningsByMethod.put(m, warning));
		this.classWarnings.put(methodGroup.getClassName(), warning);
		this.runWarnings.add(warning);
	}

	/**
	 * Counts setMethodTestability calls rather than distinct methods, because the run list keeps
	 * duplicates.
	 */
	public long getRunMethodsCount() {
		return this.runMethodTestabilities.size();
	}

	public Set<Member> getMethodIdentifiers() {
		// A live key view in first-recorded order, so later recordings show up in it.
		return this.methodTestability.keySet();
	}

	/**
	 * The classes under test for which a reason has been recorded.
	 */
	public Set<ClassUnderTest> getMethodGroups() {
		return this.methodGroupReasons.keySet();
	}

	/**
	 * The total number of methods in the classes under test for which a reason has been recorded.
	 */
	public long getFinishedGenerationMethodCount() {
		// Sums group sizes, so a method that belongs to two recorded groups is counted twice.
		return this.methodGroupReasons.keySet().stream()
			.collect(Collectors.summingLong(methodGroup -> methodGroup.getMethods().size()));
	}

	public Set<String> getClassNames() {
		return this.classMethodTestabilities.asMap().keySet();
	}

	/**
	 * A list of all reasons and warnings recorded as part of this run.
	 */
	public List<BaseMessage> getAllReasons() {
		// Collects present messages only, in this order: group test reasons, group reasons, then
		// every run warning including repeats.
		final List<BaseMessage> reasons = new ArrayList<>();
		reasons.addAll(this.methodGroupTestReasons.asMap().values().stream()
			.flatMap(Collection::stream)
			.filter(Optional::isPresent)
			.map(Optional::get)
			.collect(Collectors.toList()));
		reasons.addAll(this.methodGroupReasons.values().stream()
			.filter(Optional::isPresent)
			.map(Optional::get)
			.collect(Collectors.toList()));
		reasons.addAll(this.runWarnings);
		return reasons;
	}

	public Map<Optional<BaseMessage>, Long> getRunMethodReasons() {
		return countByValue(this.runMethodReasons);
	}

	public Map<Optional<BaseMessage>, Long> getRunTestReasons() {
		return countByValue(this.runTestReasons);
	}

	public long getRunCompleteTestCount() {
		return countCompleteTests(this.runTestReasons);
	}

	public long getRunIncompleteTestCount() {
		return countIncompleteTests(this.runTestReasons);
	}

	public long getRunSkeletonTestCount() {
		return this.skeletonTestCount;
	}

	public Map<Optional<BaseMessage>, Long> getRunMethodTestabilities() {
		return countByValue(this.runMethodTestabilities);
	}

	public Map<BaseMessage, Long> getRunWarnings() {
		return countByValue(this.runWarnings);
	}

	public Map<Optional<BaseMessage>, Long> getClassMethodReasons(final String className) {
		return countByValue(this.classMethodReasons.get(className));
	}

	public Map<Optional<BaseMessage>, Long> getClassTestReasons(final String className) {
		return countByValue(this.classTestReasons.get(className));
	}

	public long getClassCompleteTestCount(final String className) {
		return countCompleteTests(this.classTestReasons.get(className));
	}

	public long getClassIncompleteTestCount(final String className) {
		return countIncompleteTests(this.classTestReasons.get(className));
	}

	public long getClassSkeletonTestCount(final String className) {
		// A class with no recorded skeleton returns 0 instead of unboxing a missing value.
		if (!this.classSkeletonCounts.containsKey(className)) {
			return 0;
		}
		return this.classSkeletonCounts.get(className);
	}

	public Map<Optional<BaseMessage>, Long> getClassMethodTestabilities(final String className) {
		return countByValue(this.classMethodTestabilities.get(className));
	}

	public Map<BaseMessage, Long> getClassWarnings(final String className) {
		return countByValue(this.classWarnings.get(className));
	}

	/**
	 * The number of tests that have been generated for each class under test.
	 */
	public Map<ClassUnderTest, Long> getMethodGroupTestsCount() {
		// Counts every recorded test reason per group, whether the test is complete or not.
		return this.methodGroupTestReasons.asMap().entrySet().stream()
			.collect(Subscription.toLinkedHashMap(Map.Entry::getKey, e -> e.getValue().stream().count()));
	}

	/**
	 * The reason an overall test generation for a class under test failed.
	 */
	public Optional<BaseMessage> getMethodGroupReason(final ClassUnderTest methodGroup) {
		final Optional<BaseMessage> reason = this.methodGroupReasons.get(methodGroup);
		// A missing reason becomes an UnexpectedMessage instead of an empty Optional, so it cannot
		// be read as success.
		if (reason == null) {
			return Optional.of(new UnexpectedMessage("Expected that reason has been recorded for " + methodGroup));
		}
		return reason;
	}

	/**
	 * The reasons why test generations failed.
	 */
	public Map<Optional<BaseMessage>, Long> getMethodGroupTestReasons(final ClassUnderTest methodGroup) {
		return countByValue(this.methodGroupTestReasons.get(methodGroup));
	}

	/**
	 * The reasons why test generations failed.
	 */
	public List<Optional<BaseMessage>> getMethodGroupTestReasonsList(final ClassUnderTest methodGroup) {
		final List<Optional<BaseMessage>> reasons = this.methodGroupTestReasons.get(methodGroup);
		// Gives an empty list instead of null for a group with no test reasons.
		return reasons != null ? reasons : Collections.emptyList();
	}

	public long getMethodGroupCompleteTestCount(final ClassUnderTest methodGroup) {
		return countCompleteTests(this.methodGroupTestReasons.get(methodGroup));
	}

	public long getMethodGroupIncompleteTestCount(final ClassUnderTest methodGroup) {
		return countIncompleteTests(this.methodGroupTestReasons.get(methodGroup));
	}

	public long getMethodGroupSkeletonTestCount(final ClassUnderTest methodGroup) {
		if (!this.methodGroupSkeletonCounts.containsKey(methodGroup)) {
			return 0L;
		}
		return this.methodGroupSkeletonCounts.get(methodGroup);
	}

	/**
	 * Messages recorded during the test generation run, counted by message.
	 */
	public Map<BaseMessage, Long> getMethodGroupWarnings(final ClassUnderTest methodGroup) {
		return countByValue(this.methodGroupWarnings.get(methodGroup));
	}

	/**
	 * Messages recorded during the test generation run.
	 */
	public List<BaseMessage> getMethodGroupWarningsList(final ClassUnderTest methodGroup) {
		final List<BaseMessage> warnings = this.methodGroupWarnings.get(methodGroup);
		return warnings != null ? warnings : Collections.emptyList();
	}

	public List<Integer> getMethodLineNumbers(final Member method) {
		return this.methodLineNumbers.get(method);
	}

	/**
	 * The reason the overall test generation for a method failed.
	 */
	public Optional<BaseMessage> getMethodReason(final Member method) {
		final Optional<BaseMessage> reason = this.methodReasons.get(method);
		// As with group reasons, absence is reported as an UnexpectedMessage and never as success.
		if (reason == null) {
			return Optional.of(new UnexpectedMessage("Creating tests " +
				"was not successful but there is no failure reason for " + method));
		}
		return reason;
	}

	/**
	 * The reasons why tests generation failed for a particular method.
	 */
	public Map<Optional<BaseMessage>, Long> getMethodTestReasons(final Member method) {
		return countByValue(this.testReasonsByMethod.get(method));
	}

	public long getMethodCompleteTestCount(final Member method) {
		return countCompleteTests(this.testReasonsByMethod.get(method));
	}

	public long getMethodIncompleteTestCount(final Member method) {
		return countIncompleteTests(this.testReasonsByMethod.get(method));
	}

	public long getMethodSkeletonTestCount(final Member method) {
		if (!this.methodSkeletonCounts.containsKey(method)) {
			return 0;
		}
		return this.methodSkeletonCounts.get(method);
	}

	public Optional<BaseMessage> getMethodTestability(final Member method) {
		final Optional<BaseMessage> testability = this.methodTestability.get(method);
		// The check runs only when assertions are enabled; otherwise a method without a recorded
		// testability returns null.
		assert testability != null : "expected that testability has been recorded for " + method.describe();
		return testability;
	}

	public Map<BaseMessage, Long> getMethodWarnings(final Member method) {
		return countByValue(this.warningsByMethod.get(method));
	}

	/**
	 * @return (code, count)
	 */
	public static Map<String, Long> toReasonCodeCounts(final Map<Optional<BaseMessage>, Long> reasons) { //<Reason, Count>
		// Uses the reason success code for empty Optionals.
		return toCodeCounts(reasons, ExceptionFormatter.getInstance().getReasonSuccessCode());
	}

	/**
	 * @return (code, count)
	 */
	public static Map<String, Long> toCodeCounts(
		final Map<Optional<BaseMessage>, Long> reasons, //<Reason, Count>
		final String successCode) {
		final ExceptionFormatter formatter = ExceptionFormatter.getInstance();
		// An empty key, meaning success, maps to successCode and a present message to its
		// formatter code; for example, {empty=2, M=1} gives {successCode=2, code of M=1}.
		return reasons.entrySet().stream()
			.collect(Subscription.toLinkedHashMap(e -> e.getKey().map(formatter::getCode).orElse(successCode),
				Map.Entry::getValue));
	}

	/**
	 * Count each object (with equality and hash code)
	 */
	private static <T> Map<T, Long> countByValue(final List<T> messages) {
		// A null list, as for a key with nothing recorded, gives an empty map instead of failing.
		if (messages == null) {
			return Collections.emptyMap();
		}
		// Equal messages share one key, so [A, empty, A] gives {A=2, empty=1}; groupingBy promises
		// no key order.
		return messages.stream().collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
	}

	private static long countCompleteTests(final List<Optional<BaseMessage>> testReasons) {
		if (testReasons == null) {
			return 0;
		}
		// Complete means no reason is present: [empty, X, empty] gives 2 complete tests and 1
		// incomplete.
		return testReasons.stream().filter(r -> !r.isPresent()).count();
	}

	private static long countIncompleteTests(final List<Optional<BaseMessage>> testReasons) {
		if (testReasons == null) {
			return 0;
		}
		return testReasons.stream().filter(Optional::isPresent).count();
	}

}
