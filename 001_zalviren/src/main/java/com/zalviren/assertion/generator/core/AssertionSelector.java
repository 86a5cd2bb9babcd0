/*
 * Collects candidate assertion steps one at a time and, once mining ends, decides which ones a
 * generated test keeps, tagging every other step with an Exclusion reason. recordAssertion sorts
 * each step by what it reads and which writes it covers into shared buckets: selectedSteps,
 * assertionItems, lastResortItems, indirectItems, plus the single sameItem, equalsItem,
 * fallbackStep and the extraSteps list. The inner ContextFilter and AccessCollector visitors fill
 * those fields directly. computeValues must then be called exactly once, running
 * classifyAssertions and classifyItems over the buckets. isApplicable, scoreOf and matches act as
 * gates and scores driven by the limits fixed in create().
 */
package com.zalviren.assertion.generator.core;

import com.zalviren.symbolic.opcodes.EffectHandler;
import com.zalviren.cover.agent.readwrite.Access;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.d.assertion.AssertArrayEquals;
import com.zalviren.tir.d.assertion.AssertDoesNotThrow;
import com.zalviren.tir.d.assertion.AssertEquals;
import com.zalviren.tir.d.assertion.AssertInstanceOf;
import com.zalviren.tir.d.assertion.AssertSame;
import com.zalviren.tir.d.assertion.AssertThrows;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.AssertionStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.expression.mock.VerifyMockTerm;
import com.zalviren.tir.expression.ConstructorExpression;
import com.zalviren.tir.expression.ImmediateExpression;
import com.zalviren.tir.expression.InstanceMethodExpression;
import com.zalviren.tir.types.Bound;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.unification.terms.TypeDescriptor2;
import com.zalviren.util.TypeHelper;
import com.zalviren.cover.commons.adt.Casts;
import com.zalviren.cover.commons.adt.MultiMap;
import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.logging.LogSupport;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Holds state for a single run: one series of recordAssertion calls followed by one computeValues
 * call. The retrieved flag guards against a second retrieval, and nothing in this class empties
 * the buckets between runs.
 */
public class AssertionSelector implements EffectHandler {

    /**
     * The logger name includes this instance's hash code, so each selector logs under its own
     * name.
     */
    private final Logger logger =
        LogSupport.getLogger(AssertionSelector.class.getName() + ":" + this.hashCode());

    /**
     * isApplicable rejects tasks whose depth is at least this value. recordAssertion drops only
     * tasks deeper than it, so a task at exactly maxDepth is still recorded.
     */
    private final int maxDepth;
    /**
     * Upper bound on the context snapshot's execution count; at or above it, isApplicable refuses
     * further observer calls.
     */
    private final int maxObserverCalls;
    /**
     * Numerator of the per-depth score in scoreOf.
     */
    private final int depthBudget;
    /**
     * Inclusive cap used by matches on how many known objects may be instances of a bound's type.
     */
    private final int maxReferences;
    /**
     * Only consulted in classifyAssertions when nothing is selected, there are no indirect items
     * and the context has no invocation.
     */
    private final boolean useNaturalOrder;
    /**
     * Chooses the lowest-depth last-resort group. It is only checked when the context has an
     * invocation, and in that case the useNaturalOrder branch is never reached.
     */
    private final boolean sortByDepth;

    /**
     * Set by computeValues; the assert there trips, with assertions enabled, if results are
     * retrieved twice.
     */
    private boolean retrieved;

    private AssertionSelector(
       final int maxDepth,
       final int maxObserverCalls,
       final int depthBudget,
       final int maxReferences,
       final boolean useNaturalOrder,
       final boolean sortByDepth) {
        this.maxDepth = maxDepth;
        this.maxObserverCalls = maxObserverCalls;
        this.depthBudget = depthBudget;
        this.maxReferences = maxReferences;
        this.useNaturalOrder = useNaturalOrder;
        this.sortByDepth = sortByDepth;
    }

    /**
     * Defaults are maxDepth 10, maxObserverCalls 50, depthBudget 10, maxReferences 5, no
     * natural-order fallback and depth-sorted last resort. With these defaults, the
     * useNaturalOrder branch of classifyAssertions never runs.
     */
    public static AssertionSelector create() {
        return new AssertionSelector(10, 50, 10, 5, false, true);
    }

    /**
     * The visitors read mode when they visit, and each AssertionItem copies it at creation. Steps
     * recorded before a mode change therefore keep the old mode in classifyItems' removeIf
     * filters.
     */
    @Override
    public final void configure(AssertionSubjectKind mode) { this.mode = mode; }

    /**
     * Because && binds tighter than ||, the Throwable test is one combined clause. The method
     * refuses when depth is at least maxDepth, when executions reach maxObserverCalls, or when the
     * method is Throwable.getStackTrace. Example with defaults: depth 10 fails, depth 9 with 49
     * executions passes.
     */
    @Override
    public final boolean isApplicable(
        Method method, GenerationTask task, AssertionContext contextSnapshot) {
        if (
            task.getDepth() >= maxDepth ||
            contextSnapshot.getExecutionCount() >= maxObserverCalls ||
            method.getDeclaringClass().getName().equals("java.lang.Throwable") &&
            method.getName().equals("getStackTrace")) {
            return false;
        }
        // Just to be paranoid
        int executionCount = contextSnapshot.getExecutionCount();
        int observerCalls = task.getObserverCalls();
        final int depth = task.getDepth();
        final Set<Access> reads = task.getAccesses();
        // These assert lines only run with assertions enabled. The requireNonNull checks always
        // run and throw NullPointerException, so a passing call needs non-null accesses on both
        // task and context, plus a non-null object and variable.
        assert depth >  0 : "Depth too low: " + depth;
        assert depth <= maxDepth : "Depth exceeds maximum";
        Objects.requireNonNull(reads, "Need a read step");
        Objects.requireNonNull(contextSnapshot.getAccesses(), "Need a write set");
        assert observerCalls <= executionCount
            : "Observer calls on path exceed total observer calls";
        Objects.requireNonNull(task.getObject(), "Can't call observer on null");
        Objects.requireNonNull(task.getVariable(), "Need TIR to produce receiver for observer");
        Objects.requireNonNull(task.getVariable(), "Need receiver type for calling observer");
        return true;
    }

    // The mode to operate in
    private AssertionSubjectKind mode = AssertionSubjectKind.FOR_RETURN_VALUE;

    // The assertion and required observer steps
    private Set<Step> selectedSteps = new LinkedHashSet<>();

    // List to hold assertions until the full list of mined assertions has terminated
    private List<AssertionItem> assertionItems = new ArrayList<>();

    // Handle special cases in observer
    private AssertionItem sameItem;
    /**
     * Each non-constant, non-inverted assertEquals seen by ContextFilter overwrites this field, so
     * only the last one survives. classifyItems consults it only when sameItem is null.
     */
    private AssertionItem equalsItem;
    /**
     * The last AssertInstanceOf seen at depth 1 in return-value mode. classifyAssertions adds it
     * only if nothing at all was selected before extraSteps are merged in.
     */
    private AssertInstanceOf fallbackStep;

    // Extra mocking-related verifications that can be selected after mining is complete
    private final List<VerifyMockTerm> extraSteps = new ArrayList<>();

    // Handle version of assertions which do not mention the return value
    private List<AssertionItem> lastResortItems = new ArrayList<>();

    // Handle assertions which do not read the observed object
    private List<AssertionItem> indirectItems = new ArrayList<>();

    // Decide which assertion steps to keep and record why the others were excluded.
    private Map<Step, Exclusion> classifyAssertions(
        AssertionContext contextSnapshot, Set<Step> failures) {
        // A LinkedHashMap keeps each step at the position of its first put, while later puts
        // replace only the value. Failures therefore come first in iteration order, even if a
        // later pass re-marks them.
        Map<Step, Exclusion> assertionValues = new LinkedHashMap<>();

        // Exclude steps that threw exceptions from selected steps
        failures.forEach(step -> assertionValues.put(step, Exclusion.E_FAILURE));
        // Steps selected directly during recording, such as constant assertEquals or mock
        // verifications at deeper levels, are dropped here if they failed. That happens before
        // classification can count them.
        selectedSteps.removeAll(failures);

        // Use the collected additional information about the steps we have
        // to determine if they are ok to use
        Map<Step, Exclusion> values =
            classifyItems(failures, contextSnapshot.getAccesses());
        // Only steps classified E_NONE join the selection; all others keep the reason
        // classifyItems gave them.
        values.entrySet().stream().filter(entry -> entry.getValue().equals(Exclusion.E_NONE))
            .forEach(entry -> selectedSteps.add(entry.getKey()));
        assertionValues.putAll(values);

        // Fall back to the instance-of assertion when nothing else was selected
        if (selectedSteps.isEmpty() && fallbackStep != null) {
            // Example: if the only depth-1 return-value assertion was an instanceof check, every
            // other candidate was covered or failed, and selectedSteps is empty, the test keeps
            // that instanceof check.
            selectedSteps.add(fallbackStep);
        }
        // Add extra assertions to selected steps
        selectedSteps.addAll(extraSteps);

        // Because extraSteps are merged just above, any recorded mock verification makes
        // selectedSteps non-empty and skips every last-resort branch below. The two flags then
        // stay false, so indirect and last-resort items all get marked as excluded.
        boolean needsUserCode = false;
        // If we need to add the last resort steps, prioritize the ones with the lowest depth
        boolean needLastResort = false;
        // The fallbacks are tried in a fixed order. First come indirect items, which were read
        // inside an observer and cover no writes. Next, if the context has an invocation, come
        // last-resort items by depth. Otherwise, if enabled, comes the first last-resort item in
        // comparator order.
        if (selectedSteps.isEmpty()) {
            if (!indirectItems.isEmpty()) {
                needsUserCode = true;
                // Keep only the steps of the best rank
                List<Step> steps = pickBestSteps(indirectItems);
                // Example: indirect items with ranks 0, 2 and 2 select both rank-2 steps. The
                // rank-0 step is marked E_LAST_RESORT.
                for (AssertionItem item: indirectItems) {
                    Step step = item.step;
                    if (steps.contains(step)) {
                        selectedSteps.add(step);
                        continue;
                    }
                    assertionValues.put(step, Exclusion.E_LAST_RESORT);
                }
            } else if (contextSnapshot.hasInvocation()) {
                // When the context has an invocation but sortByDepth is false, nothing is added
                // here. needLastResort then stays false, so every last-resort item is later marked
                // E_LAST_RESORT.
                if (sortByDepth) {
                    needLastResort = true;
                    if (!lastResortItems.isEmpty()) {
                        // Compute groups of same depth, admitting them by increasing order
                        lastResortItems.sort(new DepthComparator());
                        // Example: depths 1, 1, 3 after sorting select the two depth-1 steps and
                        // stop at the first depth-3 one. Steps outside the first group get no mark
                        // from this branch.
                        int lastResortDepth = lastResortItems.get(0).getDepth();
                        for (AssertionItem item : lastResortItems) {
                            if (item.getDepth() != lastResortDepth) {
                                break;
                            }
                            selectedSteps.add(item.getStep());
                        }
                    }
                }
            } else if (useNaturalOrder) {
                // If no assertions have been selected use the first
                // assertion found.
                needLastResort = true;
                // Sorting uses AssertionItemComparator through compareTo. The first non-failing
                // item is kept, later non-failing ones are marked E_LAST_RESORT, and failing ones
                // keep their E_FAILURE entry.
                Collections.sort(lastResortItems);
                boolean added = false;
                for (AssertionItem item : lastResortItems) {
                    Step step = item.getStep();
                    if (!failures.contains(step)) {
                        if (!added) {
                            selectedSteps.add(step);
                            added = true;
                        } else {
                            assertionValues.put(step, Exclusion.E_LAST_RESORT);
                        }
                    }
                }
            }
        }
        // Mark non-best steps from the remaining category as such
        if (!needsUserCode) {
            // Runs unless indirect items supplied the selection. Non-failing indirect steps get
            // E_INDIRECT, which the final pass overrides for any step that ended up selected.
            indirectItems.stream().map(AssertionItem::getStep)
                .filter(step -> !failures.contains(step))
                .forEach(step -> assertionValues.put(step, Exclusion.E_INDIRECT));
        }

        // Same pattern for last-resort items when no last-resort branch ran. Failing steps are
        // filtered out so their E_FAILURE mark stays.
        if (!needLastResort) {
            lastResortItems.stream().map(AssertionItem::getStep)
                .filter(step -> !failures.contains(step))
                .forEach(step -> assertionValues.put(step, Exclusion.E_LAST_RESORT));
        }
        // This final pass makes E_NONE the mark of every selected step, whatever earlier puts
        // wrote, so the map and selectedSteps agree on what is kept.
        selectedSteps.forEach(step -> assertionValues.put(step, Exclusion.E_NONE));
        return assertionValues;
    }


    /**
     * Greedy cover over assertionItems: after handling sameItem or equalsItem, items are taken in
     * comparator order. Each item is kept only if it adds at least one covered write not already
     * claimed by an earlier kept item.
     */
    private Map<Step, Exclusion> classifyItems(Set<Step> violations, Set<Access> protect) {
        Map<Step, Exclusion> retval = new LinkedHashMap<>();
        Set<Access> used = new LinkedHashSet<>();
        // An assertSame on the return value is kept unconditionally. If the identical object never
        // appears among the written accesses, all other return-value items are dropped, since
        // identity already covers them.
        if (sameItem != null) {
            assert equalsItem == null : "If there's an assertSame, there should be no assertEquals";

            // Drop the return value items unless the asserted object was written
            retval.put(sameItem.getStep(), Exclusion.E_NONE);
            Object object = sameItem.getObject();
            // Comparison is by reference (==), not equals, matching the identity semantics of
            // assertSame.
            boolean mutable = protect.stream().anyMatch(item -> object == item.obj);
            if (!mutable) {
                assertionItems.removeIf((it) -> it.getMode() == AssertionSubjectKind.FOR_RETURN_VALUE);
            }
        } else if (equalsItem != null && !violations.contains(equalsItem.getStep())) {
            // A usable assertEquals replaces the other return value assertions
            this.selectedSteps.add(equalsItem.getStep());
            // Seeding used with the equalsItem's writes makes later items that cover only those
            // writes come out E_OTHER_COVERED.
            used.addAll(equalsItem.getCoveredWrites());
            assertionItems.removeIf((it) -> it.getMode() == AssertionSubjectKind.FOR_RETURN_VALUE);
        }
        // Sorting first means cheaper assertion kinds and items with fewer covered writes and
        // reads claim writes before others.
        Collections.sort(assertionItems);
        for (AssertionItem item : assertionItems) {
            Step step = item.getStep();
            if (violations.contains(step)) {
                retval.put(step, Exclusion.E_FAILURE);
                continue;
            }
            // Set.addAll returns true only if a new element was added. Example: A covers {w1} and
            // B covers {w1, w2}, in that order; both are kept because B adds w2, while a later C
            // covering {w2} is E_OTHER_COVERED. An item with no covered writes always ends up
            // E_OTHER_COVERED.
            boolean mayAdd = used.addAll(item.getCoveredWrites());
            if (mayAdd) {
                retval.put(step, Exclusion.E_NONE);
            } else {
                retval.put(step, Exclusion.E_OTHER_COVERED);
            }
        }
        return retval;
    }


    /**
     * Returns every step of the highest rank present: AssertSame 3, AssertInstanceOf 2,
     * assertEquals against an immediate null 1, anything else 0. Returns empty only for empty
     * input.
     */
    private static List<Step> pickBestSteps(List<AssertionItem> indirectItems) {
        // Sorts the caller's list in place, so indirectItems keeps this order afterwards.
        Collections.sort(indirectItems);
        MultiMap<Integer, Step> byRank = new MultiMap<>();
        indirectItems.stream().map(AssertionItem::getStep).forEach((next) -> {
            byRank.put(getRank(next), next);
        });
        // Scans from the highest rank down and returns the first non-empty group, so lower-ranked
        // steps are never mixed in.
        for (int rank = 3; rank >= 0; rank--) {
            List<Step> retval = byRank.getOrEmpty(rank);
            if (!retval.isEmpty()) {
                // Use the type of assertion with the highest rank
                // and the lowest amount of read dependencies
                return retval;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Files one mined step per call. AssertThrows and toString getters on BigDecimal or BigInteger
     * are selected at once; other getters on those types are dropped. Depth-1 steps may be taken
     * by ContextFilter, steps covering no writes go to the last-resort or indirect lists, and
     * everything else goes through AccessCollector.
     */
    @Override
    public final void recordAssertion(
        Step step, GenerationTask task,
        AssertionContext contextSnapshot) {
        // Uses > rather than isApplicable's >=, so a step at exactly maxDepth is still recorded.
        if (task.getDepth() > maxDepth) { return; }
        Objects.requireNonNull(task.getType(), "Need a value type");
        // Just to be paranoid
        int observerCalls = task.getObserverCalls();
        final int depth = task.getDepth();
        final Set<Access> reads = task.getAccesses();
        assert depth >  0 : "Depth too low: " + depth;
        assert depth <= maxDepth : "Depth exceeed maximum";
        Objects.requireNonNull(reads, "Need a read set");
        Objects.requireNonNull(contextSnapshot.getAccesses(), "Need a write set");
        assert observerCalls <= contextSnapshot.getExecutionCount()
            : "More observer calls on path than in total";

        // Exception assertions are always selected
        if (step instanceof AssertThrows) {
            // Selected immediately, so exception assertions never compete in classifyItems. With
            // assertions enabled, a deeper AssertThrows trips the assert.
            assert depth == 1 : "Can only assert exceptions at depth 1";
            this.selectedSteps.add(step);
            return;
        }

        // Assertions on BigDecimal and BigInteger getters keep only the toString() ones
        List<Class<?>> plausible = Arrays.asList(BigDecimal.class, BigInteger.class);
        // The value is empty unless mode is return-value and the step is an assertEquals whose
        // actual value is a method call declared on BigDecimal or BigInteger. Example:
        // assertEquals("1.50", x.toString()) gives true and is selected, while assertEquals(2,
        // x.scale()) gives false and is dropped.
        Optional<Boolean> isBadGetter = mode != AssertionSubjectKind.FOR_RETURN_VALUE
            ? Optional.empty()
            : Casts.castOptional(step, AssertEquals.class)
            .map(AssertionStep::getActual)
            .flatMap(Casts.caster(InstanceMethodExpression.class))
            .map(InstanceMethodExpression::getMethod)
            .filter(m -> plausible.contains(m.getDeclaringType().getRawClass()))
            .map(m -> m.getName().equals("toString"));

        // Any present value ends processing here. Only an empty result falls through to read and
        // write analysis.
        if (isBadGetter.isPresent()) {
            if (isBadGetter.get()) { selectedSteps.add(step); }
            return;
        }

        // Accesses with a null obj are discarded on both sides. Covered writes are the written
        // accesses that this step also reads. Example: writes {a.f, b.g} and reads {a.f} give
        // covered {a.f}.
        final Set<Access> simpleReads = task.getAccesses()
            .stream().filter(access -> access.obj != null).collect(CollectorUtils.toSet());
        final Set<Access> simpleWrites = contextSnapshot.getAccesses()
            .stream().filter(access -> access.obj != null).collect(CollectorUtils.toSet());
        Set<Access> coveredWrites = new LinkedHashSet<>(simpleWrites);
        coveredWrites.retainAll(simpleReads);

        // At depth 1 the filter may take the step for special handling
        if (depth == 1 && !((Boolean) step.accept(
            new ContextFilter(simpleReads, coveredWrites, task.getObject())))) {
            // ContextFilter returned FALSE, meaning it already selected, stashed or rewrote the
            // step, so the step joins no bucket here.
            return;
        }
        // A step which covers no writes
        if (coveredWrites.isEmpty()) {
            // A step covering no writes can only serve as a fallback. If it was mined inside an
            // observer call it becomes an indirect item, otherwise a last-resort item.
            AssertionItem item = new AssertionItem(step, simpleReads, depth, mode);
            if (!task.isInObserver()) {
                lastResortItems.add(item);
            } else {
                indirectItems.add(item);
            }
            return;
        }
        // The collected sets are shared by reference with every item built for this step.
        step.accept(new AccessCollector(simpleReads, simpleWrites, coveredWrites, depth));
    }

    @Override
    public final Map<Step, Exclusion> computeValues(
        AssertionContext contextSnapshot, Set<Step> failures) {
        // The assert only fires with assertions enabled. The flag is set regardless, and
        // classification mutates the buckets.
        assert !retrieved : "Assertions should not have been retrieved yet";
        retrieved = true;
        return classifyAssertions(contextSnapshot, failures);
    }

    @Override
    public final int scoreOf(GenerationTask task) {
        assert task.getDepth() > 0 : "Depth too low";
        // Integer division yields the score. Example: a budget of 10 at depth 3 gives 3, while
        // depth 20 gives 0 and is lifted to the minimum of 1.
        return Math.max(1, depthBudget / task.getDepth());
    }

    /**
     * With the create() defaults, 5 matching instances pass and 6 fail. Matching uses
     * Class.isInstance, so subclasses count too.
     */
    @Override
    public final boolean matches(Bound bound, AssertionContext contextSnapshot) {
        // The limit is inclusive, so up to maxReferences known instances of the bound's type pass.
        return contextSnapshot.getObjectStates().keySet().stream()
            .filter(bound.getRawClass()::isInstance).count() <= maxReferences;
    }

    // An assertion step with the accesses it reads and covers
    static final class AssertionItem implements Comparable {
        /**
         * Equality and hashing use only the step's position, so two items for steps at the same
         * position are one element in hashed sets. Ordering comes from AssertionItemComparator.
         */
        private final Step step;
        private final Set<Access> reads;
            // the following are a set of accesses that are covered
            private final Set<Access> coveredWrites;
            private final int depth;
            private AssertionSubjectKind mode;
            private Object object;
            /**
             * Used for items that cover writes. The sets are stored as given, not copied.
             */
            public AssertionItem(
                Step step, Set<Access> reads, Set<Access> coveredWrites, int depth,
                AssertionSubjectKind mode) {
                this.step = step;
                this.reads = reads;
                this.coveredWrites = coveredWrites;
                this.depth = depth;
                this.mode = mode;
                this.object = null;
            }
            /**
             * Used for last-resort and indirect items, which by definition cover no writes.
             */
            public AssertionItem(Step step, Set<Access> reads, int depth, AssertionSubjectKind mode) {
                this.step = step;
                this.reads = reads;
                this.coveredWrites = new LinkedHashSet<>();
                this.depth = depth;
                this.mode = mode;
                this.object = null;
            }
            /**
             * Used only for sameItem. It fixes depth 1 and return-value mode, and keeps the
             * asserted object for the identity check in classifyItems.
             */
            public AssertionItem(Step step, Object object) {
                this.step = step;
                this.reads = new LinkedHashSet<>();
                this.coveredWrites = new LinkedHashSet<>();
                this.depth = 1;
                this.mode = AssertionSubjectKind.FOR_RETURN_VALUE;
                this.object = object;
            }
            public final Step getStep() { return step; }
            public final Set<Access> getCoveredWrites() { return coveredWrites; }
            public final Set<Access> getReads() { return reads; }
            public final int getDepth() { return depth; }
            public final AssertionSubjectKind getMode() { return mode; }
            public final Object getObject() { return object; }
            /**
             * Compares positions via equals on the step position, which is consistent with
             * hashCode below.
             */
            @Override public final boolean equals(Object other) {
                if (other == null) { return false; }
                if (getClass() != other.getClass()) { return false; }
                AssertionItem item = (AssertionItem) other;
                return this.step.getPosition().equals(item.step.getPosition());
            }
            @Override public final int hashCode() {
                return step.getPosition().hashCode();
            }
            @Override
            public final String toString() {
                return "AssertionItem{" +
                    "assertionStep=" + step +
                    ", immediateReads=" + reads +
                    ", immediateCoveredWrites=" + coveredWrites +
                    ", depth=" + depth +
                    ", mode=" + mode +
                    ", object=" + object +
                    '}';
            }
            /**
             * This raw Comparable casts its argument, so comparing with a non-item throws
             * ClassCastException. A new comparator is built on every call.
             */
            @Override
            public final int compareTo(Object other) {
                AssertionItem otherItem = (AssertionItem) other;
                return new AssertionItemComparator().compareItems(this, otherItem);
            }
    }

    /**
     * Ranks used only by pickBestSteps, where higher is better: AssertSame 3, AssertInstanceOf 2,
     * assertEquals against an immediate null 1. This scale differs from typeRank's, which sorts
     * ascending.
     */
    private static int getRank(Step step) {
        if (step instanceof AssertEquals
            && ((AssertEquals) step).getExpected() instanceof ImmediateExpression
            && ((ImmediateExpression) ((AssertEquals) step).getExpected()).isNull()) {
            return 1;
        } else if (step instanceof AssertInstanceOf) {
            return 2;
        } else if (step instanceof AssertSame) {
            return 3;
        }
        return 0;
    }

    /**
     * Orders ascending by depth and then by step index, so classifyAssertions can take the leading
     * same-depth group.
     */
    static final class DepthComparator implements Comparator {
        @Override
        public final int compare(Object left, Object right) {
            AssertionItem l = (AssertionItem) left;
            AssertionItem r = (AssertionItem) right;
            int retval = Integer.compare(l.getDepth(), r.getDepth());
            if (retval != 0) { return retval; }
            // Order by step index
            retval = Integer.compare(l.getStep().getPosition().getIndex(), r.getStep().getPosition().getIndex());
            if (retval != 0) { return retval; }
            return 0;
        }
    }

    static final class AssertionItemComparator implements Comparator {
        /**
         * Lower ranks sort first, so assertEquals and exception assertions come before array
         * equality, then assertSame, then instanceof. Other step kinds trip the assert when
         * assertions are enabled and otherwise rank 0.
         */
        private static int typeRank(Step other) {
            if (other instanceof AssertInstanceOf) {
                return 3;
            } else if (other instanceof AssertSame) {
                return 2;
            } else if (other instanceof AssertArrayEquals) {
                return 1;
            }
            // These are treated the same way
            assert (other instanceof AssertEquals
                    || other instanceof AssertThrows
                    || other instanceof AssertDoesNotThrow)
                : "Unknown assertion type " + other.getClass().getSimpleName();
            return 0;
        }

        /**
         * Example: two assertEquals items covering 1 and 2 writes order by covered-write count, so
         * the one covering 1 comes first. Equal counts fall back to read count, then to position
         * index.
         */
        public final int compareItems(AssertionItem a1, AssertionItem a2) {
            int retval;
            // Order by kind of assertion
            retval = typeRank(a1.getStep()) - typeRank(a2.getStep());
            if (retval != 0) { return retval; }
            // Order by number of covered writes
            retval = a1.getCoveredWrites().size() - a2.getCoveredWrites().size();
            if (retval != 0) { return retval; }
            // Order by number of reads
            retval = a1.getReads().size() - a2.getReads().size();
            if (retval != 0) { return retval; }
            // Order by step index
            retval = Integer.compare(a1.getStep().getPosition().getIndex(), a2.getStep().getPosition().getIndex());
            return retval;
        }

        @Override
        public final int compare(Object left, Object right) {
            AssertionItem a1 = (AssertionItem) left;
            AssertionItem a2 = (AssertionItem) right;
            return compareItems(a1, a2);
        }
    }

    // Helper for reading the message of any assertion step
    // Used in exclusion handling
    final static class MessageReader extends StepVisitor {
        /**
         * Stays null until a visit. Steps of kinds without a message read as the empty string.
         */
        private String message;
        public final String getMessage() {
            return message;
        }

        @Override
        public final Object visit(AssertSame stepAssertSame) {
            this.message = stepAssertSame.getMessage();
            return null;
        }

        @Override
        public final Object visit(AssertInstanceOf stepAssertInstanceOf) {
            this.message = stepAssertInstanceOf.getMessage();
            return null;
        }

        @Override
        public final Object visit(AssertEquals stepAssertEquals) {
            this.message =  stepAssertEquals.getMessage();
            return null;
        }

        @Override
        public final Object visit(AssertArrayEquals stepAssertArrayEquals) {
            this.message =  stepAssertArrayEquals.getMessage();
            return null;
        }

        @Override
        protected final Object visit(Step step) {
            this.message = "";
            return null;
        }
    }

    // Helper for setting the message of any assertion step
    // Used in exclusion handling
    final static class MessageWriter extends StepVisitor {
        /**
         * Step kinds other than the four assertion types are left untouched.
         */
        private String message;
        MessageWriter(String text) { message = text; }

        @Override
        public final Object visit(AssertSame stepAssertSame) {
            stepAssertSame.setMessage(message);
            return null;
        }

        @Override
        public final Object visit(AssertInstanceOf stepAssertInstanceOf) {
            stepAssertInstanceOf.setMessage(message);
            return null;
        }

        @Override
        public final Object visit(AssertEquals stepAssertEquals) {
            stepAssertEquals.setMessage(message);
            return null;
        }

        @Override
        public final Object visit(AssertArrayEquals stepAssertArrayEquals) {
            stepAssertArrayEquals.setMessage(message);
            return null;
        }

        @Override
        protected final Object visit(Step step) { return null; }
    }

    /**
     * Returns Boolean.TRUE when recordAssertion should continue to bucketing, and FALSE when the
     * step was consumed. As a non-static inner class, it writes the outer selector's fields
     * directly.
     */
    final class ContextFilter extends StepVisitor {
        private Set<Access> reads;
        private Set<Access> writes;
        private Object object;
        ContextFilter(Set<Access> reads, Set<Access> writes, Object object) {
            this.reads = reads;
            this.writes = writes;
            this.object = object;
        }

        @Override
        public final Object visit(VerifyMockTerm verifyMockTerm) {
            // In return-value mode, verifications are held back in extraSteps and always added
            // during classification.
            if (mode == AssertionSubjectKind.FOR_RETURN_VALUE) {
                extraSteps.add(verifyMockTerm);
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        @Override
        public final Object visit(AssertSame stepAssertSame) {
            // Each assertSame overwrites sameItem, so only the last one recorded at depth 1 is
            // considered.
            if (mode == AssertionSubjectKind.FOR_RETURN_VALUE) {
                sameItem = new AssertionItem(stepAssertSame, object);
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        @Override
        public final Object visit(AssertInstanceOf stepAssertInstanceOf) {
            // Use this only as a last resort
            if (mode == AssertionSubjectKind.FOR_RETURN_VALUE) {
                fallbackStep = stepAssertInstanceOf;
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }

        @Override
        public final Object visit(AssertEquals stepAssertEquals) {

            // Example: expected new Integer(5) wrapping an immediate primitive int 5 is unwrapped
            // to that immediate. Any other non-immediate expected value returns TRUE and continues
            // to normal bucketing.
            Step expected = stepAssertEquals.getExpected();
            @SuppressWarnings("unused")
            Step actual = stepAssertEquals.getActual();

            if (!(expected instanceof ImmediateExpression)) {
                // Handle a boxing constructor around a primitive immediate value
                if (TypeTerms.isBoxed(expected.getType())
                    && expected instanceof ConstructorExpression
                    && ((ConstructorExpression) expected).getArguments().size() == 1
                    && ((ConstructorExpression) expected).getArguments().get(0) instanceof ImmediateExpression
                    && TypeTerms.isPrimitive(((ConstructorExpression) expected).getArguments().get(0).getType())
                    && expected.getType().equals(TypeHelper.boxType(((ConstructorExpression) expected).getArguments().get(0).getType()))) {
                    expected = ((ConstructorExpression) expected).getArguments().get(0);
                    assert expected instanceof ImmediateExpression
                        : String.format("Expected %s instanceof ImmediateExpr", expected);
                } else {
                    return Boolean.TRUE;
                }
            }

            ImmediateExpression expr = (ImmediateExpression) expected;
            if (mode == AssertionSubjectKind.FOR_RETURN_VALUE) {
                // Non-constant, non-null expected values become the candidate equalsItem.
                // Constant-type or null ones are selected directly. Inverted assertions fall
                // through to TRUE in both cases.
                if (!TypeTerms.isConstantType(expr.getType()) && !expr.isNull()) {
                    // Prefer assertEquals against a non-null, non-constant value
                    if (!stepAssertEquals.isInverted()) {
                        equalsItem = new AssertionItem(stepAssertEquals, reads, writes, 1,
                            AssertionSubjectKind.FOR_RETURN_VALUE);
                        return Boolean.FALSE;
                    }
                } else {
                    // Constant or null values are selected directly
                    if (!stepAssertEquals.isInverted()) {
                        selectedSteps.add(stepAssertEquals);
                        return Boolean.FALSE;
                    }
                }
            } else if (mode == AssertionSubjectKind.FOR_ARGUMENT) {
                // In argument mode, a null comparison gets its message prefixed with the E_OTHER
                // reason and is then consumed. Example: message "m" becomes the E_OTHER text
                // followed by ": m".
                if (expr.isNull()) {
                    // Null comparisons on arguments are excluded with an explanation
                    assert stepAssertEquals.getKind().isAssert() : "Can only mark reasons on assertions";
                    String reason = Exclusion.E_OTHER.toString() + ": ";
                    assert stepAssertEquals.getKind().isAssert() : "Can only get messages of assertions";
                    MessageReader reader = new MessageReader();
                    stepAssertEquals.accept(reader);
                    reason += reader.getMessage();
                    assert stepAssertEquals.getKind().isAssert() : "Can only set messages on assertions";
                    stepAssertEquals.accept(new MessageWriter(reason));
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }

        @Override
        public final Object visit(AssertArrayEquals stepAssertArrayEquals) {
            // Array equality is never special-cased at depth 1.
            return Boolean.TRUE;
        }

        @Override
        protected final Object visit(Step step) {
            // Other step kinds are not expected here; with assertions disabled they simply
            // continue to bucketing.
            assert false : "Expected already handled";
            return Boolean.TRUE;
        }
    }

    /**
     * Files a step that covers writes. Mock verifications are selected at once, instanceof checks
     * against java.util types become last-resort items, and the remaining assertion kinds go to
     * assertionItems.
     */
    final class AccessCollector extends StepVisitor {
        private Set<Access> reads;
        private Set<Access> writes;
        private int depth;

        AccessCollector(Set<Access> reads, Set<Access> allWrites, Set<Access> writes, int depth) {
            this.reads = reads;
            this.writes = writes;
            this.depth = depth;
        }

        @Override
        public final Object visit(VerifyMockTerm verifyMockTerm) {
            // Verifications reaching this point, outside depth-1 return-value mode, are selected
            // without competing for coverage.
            selectedSteps.add(verifyMockTerm);
            return null;
        }

        @Override
        public final Object visit(AssertSame stepAssertSame) {
            assertionItems.add(
                new AssertionItem(stepAssertSame, reads, writes, depth, mode));
            return null;
        }

        @Override
        public final Object visit(AssertInstanceOf stepAssertInstanceOf) {
            AssertionItem item = new AssertionItem(stepAssertInstanceOf, reads, writes, depth, mode);

            TypeDescriptor2 expected = stepAssertInstanceOf.getType();
            // Instance-of checks against java.util types are kept as a last resort
            boolean isInJdk = TypeTerms.getSimpleName(expected).startsWith("java.util.");
            if (isInJdk) {
                lastResortItems.add(item);
            } else {
                assertionItems.add(item);
            }
            return null;
        }

        @Override
        public final Object visit(AssertEquals stepAssertEquals) {
            assertionItems.add(
                new AssertionItem(stepAssertEquals, reads, writes, depth, mode));
            return null;
        }

        @Override
        public final Object visit(AssertArrayEquals stepAssertArrayEquals) {
            assertionItems.add(
                new AssertionItem(stepAssertArrayEquals, reads, writes, depth, mode));
            return null;
        }

        @Override
        protected final Object visit(Step step) {
            // Mirrors ContextFilter: unexpected kinds assert with assertions enabled and are
            // otherwise ignored.
            assert false : "Expected already handled";
            return null;
        }
    }

}
