/*
 * Reports that the Surefire plugin is too old, holding the plugin Dependency, a detected version
 * string, the framework Dependency and a coverage-report flag. Jackson rebuilds all four from
 * named properties, while getMessage returns a fixed sentence that uses none of them.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyScope;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.ArrayList;
import java.util.List;

public class SurefireVersionMismatchMessage extends EnvironmentMessage {

    public final Dependency plugin;
    /**
     * Kept as plain text, separate from the Semver held inside plugin.
     */
    public final String detected;
    public final Dependency framework;
    /**
     * A primitive, so it is never null; the two test instances differ only in this flag.
     */
    public final boolean produceCoverageReports;

    public SurefireVersionMismatchMessage(@JsonProperty("plugin") Dependency plugin,
                                          @JsonProperty("detected") String detected,
                                          @JsonProperty("framework") Dependency framework,
                                          @JsonProperty("produceCoverageReports") boolean produceCoverageReports){
        this.plugin = plugin;
        this.detected = detected;
        this.framework = framework;
        this.produceCoverageReports = produceCoverageReports;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Detail lives in the fields, not in this text, so callers needing versions must read
        // plugin, detected and framework.
        return "Surefire plugin too old";
    }

    @TestingOnly
    static List<SurefireVersionMismatchMessage> createTestInstances() {
        // Built as an ArrayList, so the caller can add to the returned list, unlike the singleton
        // lists the other messages return.
        List<SurefireVersionMismatchMessage> messages = new ArrayList<>();

        messages.add(new SurefireVersionMismatchMessage(
                new Dependency("surefire", "", "",
                        new Semver("1.0.0"), DependencyScope.TEST),
                "1.0.0",
                new Dependency("junit", "", "",
                        new Semver("1.0.0"), DependencyScope.TEST),
                false));

        messages.add(new SurefireVersionMismatchMessage(
                new Dependency("surefire", "", "",
                        new Semver("1.0.0"), DependencyScope.TEST),
                "1.0.0",
                new Dependency("junit", "", "",
                        new Semver("1.0.0"), DependencyScope.TEST),
                true));
        return messages;
    }
}
