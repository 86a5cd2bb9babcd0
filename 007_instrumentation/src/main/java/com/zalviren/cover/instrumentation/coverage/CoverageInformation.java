package com.zalviren.cover.instrumentation.coverage;

import java.util.Set;

/**
 * Coverage information that has been collected by the instrumentation agent.
 */
public interface CoverageInformation {
    /**
     * The lookup matches on all three identifier fields.
     */
    CoveredBytecodeRanges getMethodCoverage(AgentMethodIdentifier id);
    Set<String> getCoveredClasses();
    Set<AgentMethodIdentifier> getCoveredMethodsInClass(String className);
}
