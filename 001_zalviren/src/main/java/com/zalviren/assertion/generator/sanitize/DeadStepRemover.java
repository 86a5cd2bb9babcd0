/*
 * Prunes steps that nothing needed by the test depends on. transform fills two flow maps from the
 * step list through ListIndexOfHandler.visitAll. pruneUnreachable then picks seed steps: stores,
 * class and static mocks, reflective mocks, act steps, anchors, and instance mocks whose receiver
 * qualifies. From each seed, markReachable walks the maps into one shared reachable set. Every
 * unmarked step is then removed from the Tir's own step list, and that same Tir is returned.
 */
package com.zalviren.assertion.generator.sanitize;

import com.zalviren.cover.commons.stream.CollectorUtils;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.symbolic.opcodes.ProvenanceHandler;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.CastExpression2;
import com.zalviren.tir.expression.GetBeanExpression;
import com.zalviren.tir.expression.field.FieldAccessStep;
import com.zalviren.tir.expression.field.FieldPutTerm;
import com.zalviren.tir.expression.field.StaticFieldPutTerm;
import com.zalviren.tir.d.array.ArrayLength;
import com.zalviren.tir.d.array.ArrayLoad;
import com.zalviren.tir.d.array.ArrayStore;
import com.zalviren.tir.expression.mock.MockClassTerm;
import com.zalviren.tir.expression.mock.MockInstanceMethodTerm;
import com.zalviren.tir.expression.mock.MockStaticMethodTerm;
import com.zalviren.tir.expression.reflection.ReflectiveFieldPut;
import com.zalviren.tir.expression.reflection.ReflectiveMock;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.FieldStep;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.steps.base.MockMethodTerm;
import com.zalviren.tir.utils.ListIndexOfHandler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class DeadStepRemover implements ProvenanceHandler {
    private static final Logger logger = LogSupport.getLogger(DeadStepRemover.class);
    /**
     * Shared immutable default for steps with no map entry, so lookups yield an empty set rather
     * than null.
     */
    private static final Set<Step> emptySteps = Collections.emptySet();

    public static DeadStepRemover create() {
        return new DeadStepRemover();
    }

    /**
     * Holds no state; each transform call builds its own flow maps, so one instance can be reused
     * across Tirs.
     */
    private DeadStepRemover() {
    }

    @Override
    public final Tir transform(Tir tir) {
        // Data flows - how data produced is consumed downstream
        Map<Step, Set<Step>> flowsFrom = new LinkedHashMap<>();
        Map<Step, Set<Step>> flowsTo = new LinkedHashMap<>();
        ListIndexOfHandler.visitAll(tir.getStepList().getSteps(), flowsFrom, flowsTo);
        return pruneUnreachable(tir, flowsFrom, flowsTo);
    }

    private static Tir pruneUnreachable(Tir tir, Map<Step, Set<Step>> flowsFrom, Map<Step, Set<Step>> flowsTo) {
        Set<Step> reachable = new LinkedHashSet<>();
        // ActStep instances from the act index to the end of the list; markReachable never walks
        // backward into these. If the act index equals the list size, the set is empty.
        Set<Step> acts = tir.getStepList().getSteps().subList(tir.getActIndex(), tir.getStepList().getSteps().size()).stream()
            .filter(step -> step instanceof ActStep)
            .collect(CollectorUtils.toSet());

        for (Step step : tir.getStepList()) {
            // reachable from assignments (field and array stores), mock terms, reflective mocks, act steps and anchors
            if (step instanceof FieldPutTerm || step instanceof StaticFieldPutTerm
                    || step instanceof ReflectiveFieldPut || step instanceof ArrayStore
                    || step instanceof MockClassTerm
                    || step instanceof MockStaticMethodTerm
                    || step instanceof ReflectiveMock
                    || tir.getActSteps().contains(step)
                    || step.isAnchor()) {
                // Seeds share one reachable set, so a step already marked from an earlier seed is
                // not walked again.
                markReachable(step, flowsFrom, flowsTo, reachable, acts);
            }

            // reachable from mock statements whose receiver is a field access, a getBean
            // or used by a step other than a return (a stubbing, which gives back the mocked call's value)
            if (step instanceof MockInstanceMethodTerm) {
                // Relies on every MockInstanceMethodTerm being a FieldStep, otherwise this cast
                // throws. A receiver consumed only by stubbings does not keep the mock.
                Step receiver = ((FieldStep) step).getReceiver();
                // Kept when the receiver is a field access or a getBean, or when at least one
                // consumer of the receiver is not a MockMethodTerm. For example, a receiver whose
                // only flowsTo entries are two stubbings does not seed this mock.
                if (receiver instanceof FieldAccessStep
                        || flowsTo.getOrDefault(receiver, emptySteps).stream()
                            .anyMatch(ret -> !(ret instanceof MockMethodTerm))
                        || receiver instanceof GetBeanExpression) {
                    markReachable(step, flowsFrom, flowsTo, reachable, acts);
                }
            }
        }

        // Removal waits until every seed is walked, since a step that is not a seed itself may
        // still be reached from a later seed.
        tir.getStepList().removeStepsIf(step -> !reachable.contains(step));
        return tir;
    }

    /**
     * Traverse step dependencies - outgoing ones always, incoming ones
     * except field accesses, array operations, casts, stubbings and acts.
     */
    private static void markReachable(Step step,
                                      Map<Step, Set<Step>> flowsFrom,
                                      Map<Step, Set<Step>> flowsTo,
                                      Set<Step> reachable,
                                      Set<Step> acts) {
        // Set.add returns false for a step already marked, which ends the walk there and keeps
        // cycles in the maps from recursing forever.
        if (!reachable.add(step)) {
            return;
        }
        for (Step next : flowsFrom.getOrDefault(step, emptySteps)) {
            markReachable(next, flowsFrom, flowsTo, reachable, acts);
        }
        for (Step prev : flowsTo.getOrDefault(step, emptySteps)) {
            // Backward entries of these kinds are not followed, so a kept step does not keep, say,
            // a cast or array load linked to it. Such a step survives only if it is reached
            // another way.
            if (!(prev instanceof FieldAccessStep
                    || prev instanceof ArrayLength
                    || prev instanceof ArrayLoad
                    || prev instanceof CastExpression2
                    || prev instanceof MockMethodTerm
                    || acts.contains(prev))) {
                markReachable(prev, flowsFrom, flowsTo, reachable, acts);
            }
        }
    }
}
