/*
 * Environment message for an analysis service that failed to start, holding the environment
 * messages that explain why. The list is stored as given, with no copy, in a public field. The
 * message text stays fixed whatever the list holds, so the reasons are reached only through that
 * field.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.zalviren.cover.exception.NonSerializableException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AnalysisServiceStartupMessage extends EnvironmentMessage implements NonSerializableException {

    public final List<? extends EnvironmentMessage> failureReasons;

    @JsonCreator
    public AnalysisServiceStartupMessage(@JsonProperty("failureReasons") final List<? extends EnvironmentMessage> failureReasons) {
        this.failureReasons = failureReasons;
    }

    @Override  // EnvironmentMessage.getMessage
    @JsonIgnore
    public String getMessage() {
        return "Unable to start up analysis service";
    }

    @TestingOnly
    static List<AnalysisServiceStartupMessage> createTestInstances() {
        // The samples cover a non-empty reasons list, built from another message type's samples,
        // and an empty list.
        return Arrays.asList(
                new AnalysisServiceStartupMessage(ServiceConnectionCertificateMessage.createTestInstances()),
                new AnalysisServiceStartupMessage(Collections.emptyList())
        );
    }
}
