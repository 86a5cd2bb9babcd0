/*
 * Reports credentials rejected while uploading coverage reports; the class holds no state, so
 * every instance yields the same text.
 */
package com.zalviren.cover.message.environment;

import static java.util.Collections.singletonList;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * Message for when incorrect credentials are detected. Used when uploading coverage reports.
 */
public class IncorrectCredentialsMessage extends EnvironmentMessage {
    @JsonIgnore
    @Override
    public String getMessage() {
        // The two literals join into one sentence; the break between them falls on a space, so the
        // wording stays intact.
        return "Authentication stopped while uploading coverage reports "
                + "because username or password are incorrect";
    }

    @TestingOnly
    static List<IncorrectCredentialsMessage> createTestInstances() {
        return singletonList(new IncorrectCredentialsMessage());
    }
}
