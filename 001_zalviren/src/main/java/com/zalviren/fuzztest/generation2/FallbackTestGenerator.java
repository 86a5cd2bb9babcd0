/*
 * The subs' diagnostics are drained into this generator's own after each attempt, whether the sub
 * returned or threw. A later sub that wins has its group rebuilt from deep copies, with a quality
 * its completeness strategy derives from the earliest reason seen so far. The first sub's winning
 * group is returned as is. Reasons come both from thrown messages and from incompleteness reasons
 * on tests. createErrorTargets walks the same list but accepts any non-empty group.
 */
package com.zalviren.fuzztest.generation2;

import com.zalviren.assertion.generator.exclusion.ClassExclusions;
import com.zalviren.translator.TestClassGenerator;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.system.DiagnosticLogger;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.fuzztest.runner.FuzzResult;
import com.zalviren.fuzztest.runner.TargetGroup;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.Tir;
import com.zalviren.tir.quality.ExpectedQuality;
import com.zalviren.tir.quality.NoSpringUnitTestQuality;
import com.zalviren.tir.quality.Quality;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Invokes a list of sub generators one after the other until one creates at least one complete test.
 * If none does, the first partial result is returned, or else the first error seen is thrown.
 */
@CallsUserCodeProtected
public class FallbackTestGenerator extends FuzzResult {

    private static final Marker logMarker = LogSupport.getVerboseMarker();
    private static final Logger logger = LogSupport.getLogger(FallbackTestGenerator.class);

    /**
     * Supplies the test framework used when the source of a partial test is logged.
     */
    private final Configuration configuration;
    /**
     * Subs in insertion order, each paired with the strategy that turns an earlier reason into the
     * quality of its winning group; the strategy is consulted only for subs after index 0.
     */
    private final List<Pair<FuzzResult, CompletenessStrategy>> subGenerators;

    public FallbackTestGenerator(MethodGroup target, Configuration configuration) {
        super(target);
        this.configuration = configuration;
        this.subGenerators = new ArrayList<>();
    }

    /**
     * Defaults to COMPLETE, so a winning later sub's group gets an ExpectedQuality.
     */
    public final void addSub(FuzzResult sub) {
        addSub(sub, CompletenessStrategy.COMPLETE);
    }

    public final void addSub(FuzzResult sub, CompletenessStrategy strategy) {
        this.subGenerators.add(Pair.of(sub, strategy));
    }

    /**
     * A test counts as complete when its tir has no incompleteness reason; a group of three tests
     * where two carry a reason counts 1.
     */
    private static long countCompleteTests(TargetGroup result) {
        return result.getTargets()
                .stream()
                .filter(t -> !t.tir.getIncompletenessReason().isPresent())
                .count();
    }

    @Override
    @CallsUserCodeProtected
    public TargetGroup createTargets() {
        ClassExclusions.setPhase(com.zalviren.cover.logging.Phase.CREATING_PHASE);
        // partials keeps groups without a complete test in sub order; reasons gathers thrown
        // messages and incompleteness reasons as they are seen, so index 0 is always the earliest.
        List<TargetGroup> partials = new ArrayList<>();
        List<BaseMessage> reasons = new ArrayList<>();
        for (int i = 0; i < subGenerators.size(); i++) {
            FuzzResult sub = subGenerators.get(i).getFirst();
            // first is true for every sub after index 0 and selects the branches that carry the
            // earliest reason forward.
            boolean first = (i > 0);
            BaseMessage finalIncompletenessReason;
            try {
                TargetGroup result = sub.createTargets();
                // The assertion only acts with assertions enabled; without it an empty group
                // counts zero complete tests and is kept as a partial.
                assert !result.getTargets().isEmpty() : "Class '" + sub.getClass().getSimpleName()
                        + "' must return tests or throw";
                logSubResult(i + 1, sub, result, null, configuration);
                diagnostics.addAll(sub.drainDiagnostics());
                // Trace: if sub 1 throws and sub 2 returns one complete test, reasons holds sub
                // 1's message, and sub 2's group is rebuilt with the quality its strategy builds
                // from that message.
                if (countCompleteTests(result) >= 1) {
                    if (first) {  // propagate reason to subsequent partials
                        finalIncompletenessReason = firstReason(reasons);
                        Quality finalCompleteness = subGenerators.get(i).getSecond().
                                toCompleteness(finalIncompletenessReason);
                        // The new group is built from deepCopy of each tir, keeps the sub's owner,
                        // and takes the strategy's quality in place of the sub's.
                        List<Tir> targets = result.getTargets()
                                .stream()
                                .map(t -> t.tir.deepCopy())
                                .collect(Collectors.toList());
                        return new TargetGroup(targets, result.getOwner(), finalCompleteness);
                    } else {
                        // At index 0 there is no earlier reason, so the winning group is returned
                        // unchanged.
                        return result;
                    }
                }
                if (first) {  // propagate reason to subsequent partials
                    // For later subs, withIncompletenessReason is called on every test with the
                    // earliest reason before the group is stored.
                    result.getTargets().forEach(t -> t.tir.withIncompletenessReason(firstReason(reasons)));
                }
                partials.add(result);
                // Only present reasons are appended; tests without one add nothing.
                reasons.addAll(result.getTargets()
                        .stream()
                        .map(t -> t.tir.getIncompletenessReason())
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .collect(Collectors.toList()));
            } catch (BaseException e) {
                logSubResult(i + 1, sub, null, e, configuration);
                diagnostics.addAll(sub.drainDiagnostics());
                // A sub that threw adds its message to reasons but no group to partials.
                reasons.add(e.getBaseMessage());
            }
        }
        // The earliest partial group wins even when later subs threw; its owner names the sub in
        // the log.
        if (!partials.isEmpty()) {
            logger.info(logMarker, "All {} subs either threw or created only partial tests; returning the {} partial"
                    + " tests created by '{}'", subGenerators.size(), partials.get(0).getTargets().size(), partials.get(0).getOwner());
            return partials.get(0);
        }
        // Reached only when every sub threw, or when no sub was added at all.
        throw new BaseException(summarizeFailures(reasons));
    }

    /**
     * Returns the first non-empty group, with no completeness check. Empty results and thrown
     * errors both move on to the next sub. With no group, the first error seen is thrown, or
     * one saying no sub created a test when none threw.
     */
    @Override
    @CallsUserCodeProtected
    public TargetGroup createErrorTargets() {
        List<BaseMessage> reasons = new ArrayList<>();
        for (int i = 0; i < subGenerators.size(); i++) {
            FuzzResult sub = subGenerators.get(i).getFirst();
            try {
                TargetGroup result = sub.createErrorTargets();
                // Unlike createTargets, a sub that returns normally is not logged; only thrown
                // errors are.
                diagnostics.addAll(sub.drainDiagnostics());
                if (!result.getTargets().isEmpty()) {
                    return result;
                }
            } catch (BaseException e) {
                logSubResult(i + 1, sub, null, e, configuration);
                diagnostics.addAll(sub.drainDiagnostics());
                reasons.add(e.getBaseMessage());
            }
        }
        throw new BaseException(summarizeFailures(reasons));
    }

    private BaseMessage summarizeFailures(List<BaseMessage> reasons) {
        // Only the earliest reason is reported; later ones are dropped. When no sub threw (each
        // returned an empty group), a message says that none created a test.
        logger.info(logMarker, "All {} subs failed to create any test, failing with first error seen", subGenerators.size());
        return reasons.isEmpty() ? new UnexpectedMessage("No sub created any test") : reasons.get(0);
    }

    /**
     * Callers reach this only at index 1 or later; with assertions off, an empty list makes get(0)
     * throw IndexOutOfBoundsException.
     */
    private static BaseMessage firstReason(List<BaseMessage> reasons) {
        assert !reasons.isEmpty() : "There are no incompleteness reasons in the fallback";
        return reasons.get(0);
    }

    private void logSubResult(int index, FuzzResult sub, @Nullable TargetGroup result, @Nullable BaseException error, Configuration configuration) {
        assert (result == null) != (error == null) : "Exactly one of the two must be null";
        if (error != null) {
            BaseMessage baseMessage;
            // A message without a serializable cause gets the exception attached as its cause
            // before it goes to the diagnostic log; an error with no message goes to the verbose
            // logger instead.
            if ((baseMessage = error.getBaseMessage()) != null) {
                if (baseMessage.getSerializableCause() == null) {
                    baseMessage.initCause(error);
                }
                DiagnosticLogger.logMessage(String.format("Unable to create any test via '%s', %s/%s:", sub, index, subGenerators.size()), baseMessage);
            } else {
                logger.info(logMarker, "Unable to create any test via '{}', {}/{}:", sub, index, subGenerators.size(), error);
            }
            return;
        }
        int total = result.getTargets().size();
        long complete;
        // Example: 5 tests with 2 complete logs "2+3" and returns without rendering any source.
        if ((complete = countCompleteTests(result)) >= 1) {
            logger.info(logMarker, "Created {}+{} tests and partial tests via '{}', {}/{}, returning all {}",
            		complete, total - complete, sub, index, subGenerators.size(), total);
            return;
        }
        logger.info(logMarker, "Created {} partial tests via '{}', {}/{}, here is the last one:",
                total, sub, index, subGenerators.size());
        // Only the last test of the group is rendered to source, wrapped in a TestCase with null
        // as its second argument.
        Tir lastTir = result.getTargets().get(result.getTargets().size() - 1).tir;
        assert lastTir.getIncompletenessReason().isPresent() : "Expected incompleteness reason to be present";
        String source;
        try {
            // Any Exception from rendering is caught and logged as text, so a rendering failure
            // does not stop the fallback.
            source = TestClassGenerator.generate(configuration.getTestFramework(), new TestCase(lastTir, null));
        } catch (Exception e) {
            source = "Unable to get source code: " + e;
        }
        logger.info(logMarker, "== begin partial test ==");
        logger.info(logMarker, "Test:{}{}", System.lineSeparator(), source);
        logger.info(logMarker, "== end partial test ==");
    }

    @Override
    @DoesNotCallUserCode
    public boolean isPartial() {
        // True when any sub is partial; false when there are no subs.
        return subGenerators.stream()
                .map(Pair::getFirst).anyMatch(FuzzResult::isPartial);
    }

    @Override
    public final String getKind() {
    	return "SwF";
    }

    @Override
    @DoesNotCallUserCode
    public String toString() {
        // Example: subs whose toString values are A and B give "FallbackTestGenerator(A, B)".
        String subs = subGenerators.stream()
                .map(Pair::getFirst)
                .map(FuzzResult::toString)
                .collect(Collectors.joining(", ", "(", ")"));
        return getClass().getSimpleName() + subs;
    }

    /**
     * Maps the earliest reason seen before a later sub's win to the quality of the group returned.
     */
    public interface CompletenessStrategy {
        public static final CompletenessStrategy COMPLETE = new CompletenessStrategy() {
            @Override
            public final Quality toCompleteness(BaseMessage reason) {
                // Ignores the reason and marks the group as expected quality.
                return new ExpectedQuality();
            }
        };
        public static final CompletenessStrategy INCOMPLETE = new CompletenessStrategy() {
            @Override
            public final Quality toCompleteness(BaseMessage reason) {
                // Keeps the reason inside a NoSpringUnitTestQuality.
                return new NoSpringUnitTestQuality(reason);
            }
        };
        Quality toCompleteness(BaseMessage reason);
    }

}
