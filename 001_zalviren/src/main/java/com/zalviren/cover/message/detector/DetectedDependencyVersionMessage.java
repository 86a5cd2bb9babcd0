/*
 * Reports a detected dependency's name and version, built either from the two values or from a
 * Dependency.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.dependency.Dependency;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.List;

public class DetectedDependencyVersionMessage extends ProgressInfoMessage {
    public final String dependency;
    public final Semver version;

    /**
     * The constructor's JSON name is "dependencyString" while the field it fills is named
     * dependency.
     */
    public DetectedDependencyVersionMessage(
            @JsonProperty("dependencyString") String dependency,
            @JsonProperty("version") Semver version) {
        this.dependency = dependency;
        this.version = version;
    }

    /**
     * Copies the name and version from the Dependency; the Dependency itself is not kept.
     */
    public DetectedDependencyVersionMessage(Dependency dependency) {
        this.dependency = dependency.getName();
        this.version = dependency.getVersion();
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // The version text comes from Semver's toString.
        return "Detected " + dependency + " version " + version;
    }

    static List<DetectedDependencyVersionMessage> createTestInstances() {
        return Collections.singletonList(new DetectedDependencyVersionMessage("foo", new Semver("1.0.0")));
    }
}
