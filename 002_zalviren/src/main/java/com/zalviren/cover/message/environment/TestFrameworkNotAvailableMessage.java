/*
 * Reports that a named test framework is missing. It extends the missing-dependency base with the
 * framework name, while the Gradle flag and the dependency list go to the superclass constructor.
 * The three samples combine Gradle on and off with two dependencies, plus an empty list with
 * Gradle off.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TestFrameworkNotAvailableMessage extends BaseMissingDependencyMessage {

    public final String testFramework;

    /**
     * Jackson binds testFramework, gradle and dependencies by these names; the superclass call
     * must run first, so testFramework is assigned only after the base has received gradle and
     * dependencies.
     */
    public TestFrameworkNotAvailableMessage(@JsonProperty("testFramework") final String testFramework,
                                            @JsonProperty("gradle") final boolean gradle,
                                            @JsonProperty("dependencies") final List<Dependency> dependencies) {
        super(gradle, dependencies);
        this.testFramework = testFramework;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // Only the framework name appears in the text, for example "Can't find test framework
        // SampleFramework"; the dependencies are not listed here.
        return "Can't find test framework " + testFramework;
    }

    /**
     * The sample dependencies use PRODUCTION scope and a four-part version string passed to
     * Semver.
     */
    @TestingOnly
    public static List<TestFrameworkNotAvailableMessage> createTestInstances() {
        return Arrays.asList(
                new TestFrameworkNotAvailableMessage("SampleFramework", true,
                        Arrays.asList(
                                new Dependency("Example", "com.example", "example-artifact", new Semver("1.2.3.4"), DependencyScope.PRODUCTION),
                                new Dependency("Utils", "com.example", "example-utils", new Semver("1.2.3.4"), DependencyScope.PRODUCTION)
                        )),
                new TestFrameworkNotAvailableMessage("SampleFramework", false,
                        Arrays.asList(
                                new Dependency("Example", "com.example", "example-artifact", new Semver("1.2.3.4"), DependencyScope.PRODUCTION),
                                new Dependency("Utils", "com.example", "example-utils", new Semver("1.2.3.4"), DependencyScope.PRODUCTION)
                        )),
                new TestFrameworkNotAvailableMessage("SampleFramework", false,
                        Collections.emptyList())
        );
    }
}
