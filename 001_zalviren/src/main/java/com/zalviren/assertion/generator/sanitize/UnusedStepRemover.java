/*
 * Removes each MockClassTerm for which SetUtils.findFieldsOf finds nothing in the Tir, filtering
 * the Tir's own step list and returning that same Tir.
 */
package com.zalviren.assertion.generator.sanitize;

import com.zalviren.symbolic.opcodes.ProvenanceHandler;
import com.zalviren.tir.Tir;
import com.zalviren.tir.expression.mock.MockClassTerm;
import com.zalviren.tir.expression.step.Step;
import com.zalviren.tir.utils.SetUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * This {@link ProvenanceHandler} removes every
 * {@link MockClassTerm} with no use in the {@link com.zalviren.tir.Tir}.
 */
public final class UnusedStepRemover implements ProvenanceHandler {
    public static UnusedStepRemover create() {
        return new UnusedStepRemover();
    }

    private UnusedStepRemover() {
    }

    @Override
    public final Tir transform(Tir tir) {
        // Steps are collected first and removed afterwards, so the step list is not changed while
        // it is being iterated.
        Set<Step> unused = new LinkedHashSet<>();
        for (Step step : tir.getStepList()) {
            if (step instanceof MockClassTerm && SetUtils.findFieldsOf(step, tir).isEmpty()) {
                unused.add(step);
            }
        }

        tir.getStepList().removeStepsIf(unused::contains);
        return tir;
    }
}
