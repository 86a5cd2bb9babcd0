/*
 * Reports that no compatible JUnit Jupiter launcher is available. It records the engine version
 * that was found and a list of versions deemed incompatible. Both are bound from JSON, but
 * getMessage returns a fixed text that includes neither.
 */
package com.zalviren.cover.message.environment;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class JunitJupiterEngineIncompatibleMessage extends EnvironmentMessage {
    public final String junitEngineVersion;
    /**
     * Stored as passed in, without a copy; the list may be empty.
     */
    public final List<String> incompatibleEngineVersions;

    public JunitJupiterEngineIncompatibleMessage(
        @JsonProperty("junitEngineVersion") final String junitEngineVersion,
        @JsonProperty("incompatibleEngineVersions") final List<String> incompatibleEngineVersions
    ) {
        this.junitEngineVersion = junitEngineVersion;
        this.incompatibleEngineVersions = incompatibleEngineVersions;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // Neither version appears here, so callers must read the public fields to learn which
        // versions were involved.
        return "Compatible JUnit Jupiter Launcher missing";
    }

    @TestingOnly
    static List<JunitJupiterEngineIncompatibleMessage> createTestInstances() {
        // One fixture lists the found version among three incompatible ones; the other gives an
        // empty list, covering both shapes.
        return asList(
            new JunitJupiterEngineIncompatibleMessage(
                "5.0.0-M1",
                asList("5.0.0-M1", "5.0.0-M2", "5.0.0-M3")
            ),
            new JunitJupiterEngineIncompatibleMessage(
                "5.0.0-M1",
                emptyList()
            )
        );
    }
}
