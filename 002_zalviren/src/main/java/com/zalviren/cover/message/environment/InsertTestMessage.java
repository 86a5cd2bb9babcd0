/*
 * Reports a failure to insert a generated test into its test source file. It holds the file path
 * and the cause, both rebuilt by Jackson from "testFile" and "cause". getMessage resolves the path
 * to absolute form when the message is read.
 */
package com.zalviren.cover.message.environment;

import static java.util.Collections.singletonList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Message for insert test errors.
 */
public class InsertTestMessage extends EnvironmentMessage {
    public final Path testFile;

    public InsertTestMessage(
        @JsonProperty("testFile") final Path testFile,
        @JsonProperty("cause") final Throwable cause
    ) {
        this.testFile = testFile;
        initCause(cause);
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // toAbsolutePath resolves a relative path against the working directory at call time, so
        // my/test/file.java read in /work gives '/work/my/test/file.java'; a null testFile throws
        // a NullPointerException here.
        return "Failed to insert a test into the created test Java file '"
                + testFile.toAbsolutePath() + "'";
    }


    @TestingOnly
    static List<InsertTestMessage> createTestInstances() {
        // The fixture resolves the path up front, so the stored path and the printed path are the
        // same.
        final Path testFile = Paths.get("my/test/file.java").toAbsolutePath();
        return singletonList(new InsertTestMessage(testFile, new IOException()));
    }
}
