/*
 * Environment message and health check value reporting a dependency whose version does not fit the
 * project's Java version, together with a recommended replacement. It holds the detected and
 * recommended dependencies, the Java version string and whether the project uses Gradle.
 * getMessage lists all four fields over several lines, and getCheckValue reduces the report to the
 * detected dependency's version as text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Arrays;
import java.util.List;

public class DependencyIncompatibleWithJavaMessage extends EnvironmentMessage implements HealthCheckValue {
    public final Dependency detectedDependency;
    public final Dependency recommendedDependency;
    public final String javaVersion;
    public final boolean gradle;

    public DependencyIncompatibleWithJavaMessage(@JsonProperty("detectedDependency") final Dependency detectedDependency,
                                                 @JsonProperty("recommendedVersion") final Dependency recommendedDependency,
                                                 @JsonProperty("javaVersion") final String javaVersion,
                                                 @JsonProperty("gradle") final boolean gradle) {
        this.detectedDependency = detectedDependency;
        this.recommendedDependency = recommendedDependency;
        this.javaVersion = javaVersion;
        this.gradle = gradle;
    }


    @JsonIgnore
    @Override
    public String getMessage() {
        // Each dependency is rendered through its toString, and a null renders as "null"; for the
        // first sample, the last two lines read " JDK=11" and " gradle=false".
        return "detectedDependency=" + detectedDependency +
                ",\n recommendedDependency=" + recommendedDependency +
                ",\n JDK=" + javaVersion +
                ",\n gradle=" + gradle;
    }

    @TestingOnly
    static List<DependencyIncompatibleWithJavaMessage> createTestInstances() {
        // Two samples with different coordinates and versions, one for each value of the gradle
        // flag, both against Java 11.
        return Arrays.asList(
                new DependencyIncompatibleWithJavaMessage(
                        new Dependency("detectedName", "theGroupId", "theArtifactId", new Semver("2.3.4"),
                                DependencyScope.PRODUCTION),
                        new Dependency("recommendedName", "theGroupId", "theArtifactId", new Semver("2.4.0"),
                                DependencyScope.PRODUCTION),
                        "11",
                        false),
                new DependencyIncompatibleWithJavaMessage(
                        new Dependency("detectedName", "anotherGroupId", "anotherArtifactId", new Semver("1.2.3"),
                                DependencyScope.PRODUCTION),
                        new Dependency("recommendedName", "anotherGroupId", "anotherArtifactId", new Semver("1.4.0"),
                                DependencyScope.PRODUCTION),
                        "11",
                        true));
    }

    @JsonIgnore
    @Override
    public String getCheckValue() {
        // Needs a non-null detectedDependency; the result is the text form of whatever its
        // getVersion returns.
        return detectedDependency.getVersion().toString();
    }
}
