/*
 * Reports a failed connection to the analysis service and attaches the underlying Throwable as its
 * cause. Jackson builds it through the annotated constructor from the cause key.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class AnalysisServiceConnectionMessage extends EnvironmentMessage {

    @JsonCreator
    public AnalysisServiceConnectionMessage(@JsonProperty("cause") Throwable cause) {
        // Attaches the given Throwable through initCause, so the cause travels with this message
        // rather than in a field.
        initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return "Unable to connect to analysis service";
    }

    /**
     * The sample wraps a RuntimeException so that the cause is present.
     */
    static List<AnalysisServiceConnectionMessage> createTestInstances() {
        return Collections.singletonList(
            new AnalysisServiceConnectionMessage(new RuntimeException("dummy exception")));
    }
}
