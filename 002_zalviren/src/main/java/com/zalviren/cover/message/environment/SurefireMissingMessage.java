/*
 * Reports that the Surefire plugin is absent, keeping a Dependency describing the plugin for the
 * serialized form while getMessage stays a fixed sentence.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.List;

public class SurefireMissingMessage extends EnvironmentMessage {

    public final Dependency plugin;

    public SurefireMissingMessage(@JsonProperty("plugin") Dependency plugin) {
        this.plugin = plugin;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // The plugin field does not feed into this text, so every instance reads the same.
        return "Surefire plugin not present";
    }

    @TestingOnly
    static List<SurefireMissingMessage> createTestInstances() {
        return Collections.singletonList(new SurefireMissingMessage(
                new Dependency("", "", "", new Semver("1.0.0"), DependencyScope.TEST)));
    }
}
