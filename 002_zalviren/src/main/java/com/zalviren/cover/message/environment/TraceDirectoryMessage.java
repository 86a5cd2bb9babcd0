/*
 * Reports an invalid trace directory, recording whether the user chose it and whether it is a
 * repository, with the underlying exception as the cause. getMessage takes its detail from the
 * inherited getCauseMessage, so the text varies with the cause passed in.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

public class TraceDirectoryMessage extends EnvironmentMessage {

    final public boolean isUserSpecified;
    final public boolean isRepository;

    /**
     * Jackson binds the JSON names "isUserSpecified" and "isRepository", keeping the "is" prefix,
     * plus "cause".
     */
    public TraceDirectoryMessage(
            @JsonProperty("isUserSpecified") final boolean isUserSpecified,
            @JsonProperty("isRepository") final boolean isRepository,
            @JsonProperty("cause") final Throwable cause) {
        this.isUserSpecified = isUserSpecified;
        this.isRepository = isRepository;
        initCause(cause);
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Invalid trace directory: " + getCauseMessage();
    }

    @TestingOnly
    static List<TraceDirectoryMessage> createTestInstances() {
        // The samples cover the flag pairs true/true, true/false and false/false, each with a
        // FileNotFoundException as the cause.
        return Arrays.asList(
            new TraceDirectoryMessage(true, true, new FileNotFoundException("directory /does/not/exist not found")),
            new TraceDirectoryMessage(true, false, new FileNotFoundException("directory /does/not/exist not found")),
            new TraceDirectoryMessage(false, false, new FileNotFoundException("directory /does/not/exist not found")));
    }
}
