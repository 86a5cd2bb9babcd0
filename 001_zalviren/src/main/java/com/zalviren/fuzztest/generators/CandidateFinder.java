package com.zalviren.fuzztest.generators;

import com.zalviren.tir.types.unification.terms.TypeDescriptor2;

import java.util.List;

/**
 * Finds ranked methods that can create a value of a type.
 */
public interface CandidateFinder {

    /**
     * Returns the candidates for typeRef as seen from packageName. The result is empty when none
     * apply.
     */
    List<RankedMethod> find(final TypeDescriptor2 typeRef, final String packageName);
}
