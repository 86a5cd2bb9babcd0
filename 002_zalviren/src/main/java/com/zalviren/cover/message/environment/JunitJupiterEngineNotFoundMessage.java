/*
 * Reports that the JUnit Jupiter API is in use but the engine dependency is missing. It passes the
 * gradle flag and a dependency list up to BaseMissingDependencyMessage and keeps the engine
 * dependency itself in junitJupiter. The constructors differ only in how that list is built. Two
 * of them wrap the given dependency as the single entry, the JSON constructor takes the list as
 * given, and the test-only constructor may pass an empty list.
 */
package com.zalviren.cover.message.environment;

import static com.zalviren.cover.commons.configuration.CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.dependency.Dependency;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Jupiter API used, but engine missing.
 */
public class JunitJupiterEngineNotFoundMessage extends BaseMissingDependencyMessage {
    public final Dependency junitJupiter;

    /**
     * Defaults to the recommended dependency constant, then delegates to the two-argument
     * constructor.
     */
    public JunitJupiterEngineNotFoundMessage(final boolean gradle) {
        this(JUNIT_JUPITER_RECOMMENDED_DEPENDENCY, gradle);
    }

    public JunitJupiterEngineNotFoundMessage(
        final Dependency junitJupiterToDetect,
        boolean gradle
    ) {
        // The list holds the same object as junitJupiter, so its single entry and the field always
        // agree on this path.
        super(gradle, singletonList(junitJupiterToDetect));
        this.junitJupiter = junitJupiterToDetect;
    }

    public JunitJupiterEngineNotFoundMessage(
        @JsonProperty("junitJupiter") final Dependency junitJupiter,
        @JsonProperty("gradle") final boolean gradle,
        @JsonProperty("dependencies") final List<Dependency> dependencies
    ) {
        super(gradle, dependencies);
        this.junitJupiter = junitJupiter;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        return "JUnit Jupiter Engine not found in project dependencies";
    }

    @TestingOnly
    static List<JunitJupiterEngineNotFoundMessage> createTestInstances() {
        // The fixtures list the dependency with gradle true and with gradle false, then use the
        // test-only constructor to give an empty list with gradle false.
        return asList(
            new JunitJupiterEngineNotFoundMessage(
                JUNIT_JUPITER_RECOMMENDED_DEPENDENCY,
                true
            ),
            new JunitJupiterEngineNotFoundMessage(
                JUNIT_JUPITER_RECOMMENDED_DEPENDENCY,
                false
            ),
            new JunitJupiterEngineNotFoundMessage(
                JUNIT_JUPITER_RECOMMENDED_DEPENDENCY,
                false,
                false
            )
        );
    }

    /**
     * Test-only constructor; {@code includeDependency} controls whether the dependency list
     * contains {@code junitJupiterToDetect} or is empty.
     */
    @TestingOnly
    JunitJupiterEngineNotFoundMessage(
            final Dependency junitJupiterToDetect,
            boolean gradle,
            boolean includeDependency) {
        // With includeDependency false the superclass gets an empty list while junitJupiter is
        // still set, which the three-argument JSON constructor can also produce.
        super(gradle, includeDependency ? singletonList(junitJupiterToDetect) : emptyList());
        this.junitJupiter = junitJupiterToDetect;
    }
}
