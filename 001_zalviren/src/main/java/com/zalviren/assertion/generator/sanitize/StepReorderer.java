package com.zalviren.assertion.generator.sanitize;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.errors.DebugException;
import com.zalviren.cover.logging.LogSupport;
import com.zalviren.engine.ClassInfoIndex;
import com.zalviren.symbolic.opcodes.ProvenanceHandler;
import com.zalviren.tir.Act;
import com.zalviren.tir.Snapshot;
import com.zalviren.tir.Tir;
import com.zalviren.tir.executor.TirReplayer;
import com.zalviren.tir.expression.step.ActStep;
import com.zalviren.tir.expression.step.Step;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;

/**
 * This {@link ProvenanceHandler} reorders the steps of a {@link Tir} by:
 * <ol>
 * <li>ordering steps by dependency for readability</li>
 * <li>moving {@link Step}s closer to their matching steps</li>
 * </ol>
 * while keeping only results accepted by the {@link #validator}.
 */
public final class StepReorderer implements ProvenanceHandler {
    private static final Logger logger = LogSupport.getLogger(StepSequence.class);
    private final Predicate<MethodSignature> callableFilter;
    private final Predicate<Tir> validator;

    public static StepReorderer create(ClassInfoIndex classInfo,
                                       TirReplayer executor) {
        // Accepts a signature only when its name and descriptor appear among the methods classInfo
        // lists for its class.
        Predicate<MethodSignature> filter = signature ->
            classInfo.addersOf(signature.className).containsKey(
                signature.toNameAndDescriptor());

        // A Tir counts as valid only if executing it raises no DebugException or RuntimeException;
        // errors such as StackOverflowError still propagate to the caller.
        Predicate<Tir> validator = tir -> {
            try {
                executor.replay(tir);
                return true;
            } catch (DebugException | RuntimeException ex) {
                return false;
            }
        };

        return new StepReorderer(filter, validator);
    }

    private StepReorderer(Predicate<MethodSignature> callableFilter, Predicate<Tir> validator) {
        this.callableFilter = callableFilter;
        this.validator = validator;
    }

    /**
     * Reorders the steps of the Tir and returns the first candidate that
     * passes the validator. If the optimized order does not lower the cost,
     * the original Tir is returned.
     */
    @Override
    public final Tir transform(Tir tir) {
        final Snapshot snapshot = tir.getSnapshot();

        // Reorder all steps in each act by dependency
        List<Step> newSteps = new ArrayList<>();
        // Only act body steps go into newSteps, each act ordered on its own and appended in act
        // order.
        for (Act act : snapshot.getActs()) {
            newSteps.addAll(
                DependencyOrder.orderByDependency(act.getBody().getSteps())
            );
        }

        // Check whether the reordered Tir still executes
        Tir newTir = tir.withSteps(newSteps);
        if (validator.test(newTir)) {
            return newTir;
        }

        // Filter matching non-act steps with side effects
        Predicate<Step> filter =
            step -> !(step instanceof ActStep) ? step.hasSideEffects() : false;

        // Minimize moves around steps with side effects
        StepSequence original = new StepSequence(tir.getStepList().getSteps());
        // The filter never matches an ActStep; other steps match only when they have side effects,
        // so moving past them counts as a clash.
        StepSequence sequence = original.optimize(filter);
        // Unlike the other exits this one runs nothing: an order that does not lower total
        // displacement leaves tir as it was.
        if (sequence.cost >= original.cost) {
            return tir;
        }

        // If valid, return the optimized Tir
        newTir = tir.withSteps(sequence.steps);
        if (validator.test(newTir)) {
            return newTir;
        }

        // Otherwise optimize with calls to unrecognised methods and side-effecting steps as the filter
        sequence = new StepSequence(tir.getStepList().getSteps());
        // Last resort: the result of this pass is returned without going through the validator.
        sequence = sequence.removeRejected(callableFilter);
        return tir.withSteps(sequence.steps);
    }

}
