/*
 * Environment message for a failed connection to the analysis service, wrapping the underlying
 * Throwable as its cause while keeping a fixed message text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class AnalysisServiceConnectionMessage extends EnvironmentMessage {

    /**
     * Jackson uses this constructor and reads the cause from the "cause" JSON property; the
     * argument goes straight to initCause rather than into a field of this class.
     */
    @JsonCreator
    public AnalysisServiceConnectionMessage(@JsonProperty("cause") Throwable cause) {
        initCause(cause);
    }

    @Override // EnvironmentMessage.getMessage
    @JsonIgnore
    public String getMessage() {
        return "Unable to connect to analysis service";
    }

    @TestingOnly
    static List<AnalysisServiceConnectionMessage> createTestInstances() {
        return Collections.singletonList(new AnalysisServiceConnectionMessage(new RuntimeException("dummy exception")));
    }
}
