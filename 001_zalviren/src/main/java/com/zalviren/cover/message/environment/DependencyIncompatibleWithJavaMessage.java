/*
 * Describes a detected dependency that does not suit the detected Java version, paired with a
 * suggested replacement. Jackson builds instances through the annotated constructor and writes the
 * public fields. getMessage and getCheckValue derive text from those fields and are kept out of
 * JSON. createTestInstances supplies two samples that differ in coordinates and in the gradle
 * flag.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Arrays;
import java.util.List;

/**
 * Message indicating that a detected dependency is incompatible with the detected Java version, together with
 * the recommended dependency to use instead.
 */
public class DependencyIncompatibleWithJavaMessage extends EnvironmentMessage implements HealthCheckValue {
    public final Dependency detectedDependency;
    public final Dependency recommendedDependency;
    public final String javaVersion;
    /**
     * True when the project was detected as a Gradle build; it is only echoed in the message text.
     */
    public final boolean gradle;

    /**
     * The JSON key for the second argument is "recommendedVersion", so input must use that key to
     * fill recommendedDependency.
     */
    public DependencyIncompatibleWithJavaMessage(
            @JsonProperty("detectedDependency") Dependency detectedDependency,
            @JsonProperty("recommendedVersion") Dependency recommendedDependency,
            @JsonProperty("javaVersion") String javaVersion,
            @JsonProperty("gradle") boolean gradle
    ) {
        this.detectedDependency = detectedDependency;
        this.recommendedDependency = recommendedDependency;
        this.javaVersion = javaVersion;
        this.gradle = gradle;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Each field goes on its own line after a comma, giving detectedDependency=...,
        // recommendedDependency=..., JDK=11 and gradle=false, with dependencies printed through
        // their own toString.
        return "detectedDependency=" + detectedDependency
                + ",\n recommendedDependency=" + recommendedDependency
                + ",\n JDK=" + javaVersion
                + ",\n gradle=" + gradle;
    }

    /**
     * Each sample keeps the same group and artifact for detected and recommended, so only the
     * version differs: 2.3.4 against 2.4.0, and 1.2.3 against 1.4.0.
     */
    static List<DependencyIncompatibleWithJavaMessage> createTestInstances() {
        return Arrays.asList(
                new DependencyIncompatibleWithJavaMessage(
                        new Dependency(
                                "detectedName", "theGroupId",
                                "theArtifactId", new Semver("2.3.4"),
                                DependencyScope.PRODUCTION
                        ),
                        new Dependency(
                                "recommendedName",
                                "theGroupId",
                                "theArtifactId",
                                new Semver("2.4.0"),
                                DependencyScope.PRODUCTION
                        ),
                        "11", false
                ),
                new DependencyIncompatibleWithJavaMessage(
                        new Dependency(
                                "detectedName",
                                "anotherGroupId",
                                "anotherArtifactId",
                                new Semver("1.2.3"),
                                DependencyScope.PRODUCTION
                        ),
                        new Dependency(
                                "recommendedName",
                                "anotherGroupId",
                                "anotherArtifactId",
                                new Semver("1.4.0"),
                                DependencyScope.PRODUCTION
                        ),
                        "11", true
                )
        );
    }

    @JsonIgnore
    @Override
    public String getCheckValue() {
        // The check value is the detected version as text, so detectedDependency must be non-null
        // when this is called.
        return detectedDependency.getVersion().toString();
    }
}
