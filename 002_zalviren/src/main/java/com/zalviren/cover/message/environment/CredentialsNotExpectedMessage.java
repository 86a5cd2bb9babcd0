/*
 * Environment message raised when a username or password was supplied during coverage report
 * upload although none was expected.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class CredentialsNotExpectedMessage extends EnvironmentMessage {
    /**
     * Records whether the unexpected credentials came from environment variables; Jackson binds it
     * from the "credsFromEnvVariables" property.
     */
    private final boolean credentialsFromEnvironmentVariables;

    public CredentialsNotExpectedMessage(@JsonProperty("credsFromEnvVariables") boolean credentialsFromEnvironmentVariables) {
        this.credentialsFromEnvironmentVariables = credentialsFromEnvironmentVariables;
    }

    public boolean isCredentialsFromEnvironmentVariables() {
        return credentialsFromEnvironmentVariables;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // The text is the same whatever the flag holds, so callers must read the flag through its
        // getter to tell the sources apart.
        return "Authentication stopped while uploading coverage reports. A password or username was supplied, " +
                "which was not expected.";
    }

    @TestingOnly
    static List<CredentialsNotExpectedMessage> createTestInstances() {
        return Collections.singletonList(new CredentialsNotExpectedMessage(false));
    }
}
