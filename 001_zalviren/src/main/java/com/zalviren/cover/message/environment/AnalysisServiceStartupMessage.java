/*
 * Reports a failed start of the analysis service, with the environment messages that explain it.
 * It also implements NonSerializableException. The reasons list is the only field, and Jackson
 * fills it from failureReasons.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.exception.NonSerializableException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class AnalysisServiceStartupMessage extends EnvironmentMessage
    implements NonSerializableException {

    public final List<? extends EnvironmentMessage> failureReasons;

    @JsonCreator
    public AnalysisServiceStartupMessage(
        @JsonProperty("failureReasons") List<? extends EnvironmentMessage> failureReasons) {
        // Keeps the caller's list reference; no copy is made here.
        this.failureReasons = failureReasons;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return "Unable to start up analysis service";
    }

    static List<AnalysisServiceStartupMessage> createTestInstances() {
        // One sample reuses the certificate message samples as reasons, and the other has an empty
        // reasons list, so the failure is covered both with and without detail.
        return Arrays.asList(
            new AnalysisServiceStartupMessage(ServiceConnectionCertificateMessage.createTestInstances()),
            new AnalysisServiceStartupMessage(Collections.emptyList()));
    }
}
