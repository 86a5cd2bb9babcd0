/*
 * Reports a test framework, either from a selected/framework pair or from a detected Dependency.
 * userSpecified and version are derived in each constructor and not read from JSON. getMessage
 * shows only the framework name.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.dependency.Dependency;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public class TestingFrameworkDetectorMessage extends ProgressInfoMessage
{
    public final boolean selected;
    public final boolean userSpecified;
    public final String framework;
    public final String version;

    /**
     * Used by Jackson: userSpecified is always the opposite of selected, so true/"foo" gives
     * selected true and userSpecified false.
     */
    public TestingFrameworkDetectorMessage(@JsonProperty("selected") boolean selected,
                                           @JsonProperty("framework") String framework)
    {
        this.selected = selected;
        this.framework = framework;
        // Derived here rather than read, so it cannot disagree with selected after a JSON round
        // trip.
        this.userSpecified = !selected;
        this.version = "";
    }

    /**
     * Both flags are false, and the name and version come from the dependency; getVersion must not
     * return null, or the toString call fails.
     */
    public TestingFrameworkDetectorMessage(Dependency dependency)
    {
        this.selected = false;
        this.userSpecified = false;
        this.framework = dependency.getName();
        this.version = dependency.getVersion().toString();
    }

    @Override
    @JsonIgnore
    public String getMessage()
    {
        return "Detected test framework: " + framework;
    }

    static List<TestingFrameworkDetectorMessage> createTestInstances()
    {
        return Arrays.asList(new TestingFrameworkDetectorMessage(true, "foo"),
                new TestingFrameworkDetectorMessage(false, "foo"));
    }
}
