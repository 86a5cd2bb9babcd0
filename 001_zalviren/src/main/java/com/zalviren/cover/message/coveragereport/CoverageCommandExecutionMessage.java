/*
 * Reports a JaCoCo command that failed with an exception; it keeps the command text and passes the
 * exception to initCause, so an InvocationTargetException is unwrapped.
 */
package com.zalviren.cover.message.coveragereport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class CoverageCommandExecutionMessage extends CoverageReportingMessage {
    /**
     * May be null, as the constructor allows.
     */
    public final String jacocoCommand;

    public CoverageCommandExecutionMessage(
            @JsonProperty("jacocoCommand") @Nullable String jacocoCommand,
            @JsonProperty("cause") Throwable exception) {
        this.jacocoCommand = jacocoCommand;
        initCause(exception);
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // Same text as CoverageCommandNonZeroMessage; the two differ by class, by the cause this
        // one carries and by equality.
        return "JaCoCo command failed";
    }

    static List<CoverageCommandExecutionMessage> createTestInstances() {
        return Collections.singletonList(
                new CoverageCommandExecutionMessage(
                        "mvn clean test jacoco:report", new IOException()));
    }
}
