/*
 * Reports that the JUnit Jupiter API and Engine versions do not match. It holds the API dependency
 * and a gradle flag, both bound from JSON properties of the same names. Only the dependency
 * appears in the message text.
 */
package com.zalviren.cover.message.environment;

import static com.zalviren.cover.commons.configuration.CommonsDefaults.JUNIT_JUPITER_DEPENDENCY_TO_DETECT;
import static java.util.Arrays.asList;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.commons.dependency.Dependency;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * There are two parts to the Junit Jupiter - the API and the Engine.
 * This message reports that their versions are mismatched.
 */
public class JunitJupiterApiEngineMismatchMessage extends EnvironmentMessage {
    public final Dependency junitJupiterApi;
    /**
     * Stored and serialized as "gradle", but getMessage does not read it.
     */
    public final boolean gradle;

    public JunitJupiterApiEngineMismatchMessage(
        @JsonProperty("junitJupiterApi") final Dependency junitJupiterApi,
        @JsonProperty("gradle") final boolean gradle
    ) {
        this.junitJupiterApi = junitJupiterApi;
        this.gradle = gradle;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // The dependency's string form is appended directly after "API:" with no space between
        // them.
        return "JUnit Jupiter API and Engine versions are mismatched. Please ensure your "
                + "Engine version corresponds to API:" + junitJupiterApi;
    }

    @TestingOnly
    static List<JunitJupiterApiEngineMismatchMessage> createTestInstances() {
        // Both fixtures use the same dependency constant and differ only in the flag, so each
        // value of gradle is exercised.
        return asList(
            new JunitJupiterApiEngineMismatchMessage(
                JUNIT_JUPITER_DEPENDENCY_TO_DETECT,
                true
            ),
            new JunitJupiterApiEngineMismatchMessage(
                JUNIT_JUPITER_DEPENDENCY_TO_DETECT,
                false
            )
        );
    }
}
