/*
 * Reports that the JUnit Jupiter API and Engine versions differ, keeping the detected API
 * dependency and whether the build is Gradle. Jackson restores both from "junitJupiterApi" and
 * "gradle" through the constructor.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.dependency.Dependency;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * Message indicating that the JUnit Jupiter API and Engine versions do not match.
 */
public class JunitJupiterApiEngineMismatchMessage extends EnvironmentMessage {
    public final Dependency junitJupiterApi;
    public final boolean gradle;

    public JunitJupiterApiEngineMismatchMessage(
            @JsonProperty("junitJupiterApi") Dependency junitJupiterApi,
            @JsonProperty("gradle") boolean gradle
    ) {
        this.junitJupiterApi = junitJupiterApi;
        this.gradle = gradle;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // The dependency is appended through its own toString directly after "API:" with no space;
        // the gradle flag does not appear in the text.
        return "JUnit Jupiter API and Engine versions are mismatched. Please ensure your Engine version corresponds to API:" +
                junitJupiterApi;
    }

    static List<JunitJupiterApiEngineMismatchMessage> createTestInstances() {
        // Both samples reuse the default dependency constant from CommonsDefaults and differ only
        // in the gradle flag, first true, then false.
        return Arrays.asList(
                new JunitJupiterApiEngineMismatchMessage(CommonsDefaults.JUNIT_JUPITER_DEPENDENCY_TO_DETECT, true),
                new JunitJupiterApiEngineMismatchMessage(CommonsDefaults.JUNIT_JUPITER_DEPENDENCY_TO_DETECT, false)
        );
    }
}
