/*
 * Reports that a username or password was supplied when none was expected during a coverage report
 * upload. It records in a flag whether the credentials came from environment variables, and its
 * text is fixed.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class CredentialsNotExpectedMessage extends EnvironmentMessage {

    /**
     * Private, and read through isCredentialsFromEnvironmentVariables. The JSON key that fills it
     * is credsFromEnvVariables.
     */
    private final boolean credentialsFromEnvironmentVariables;

    public CredentialsNotExpectedMessage(@JsonProperty("credsFromEnvVariables") boolean areCredentialsFromEnvironmentVariables) {
        this.credentialsFromEnvironmentVariables = areCredentialsFromEnvironmentVariables;
    }

    public boolean isCredentialsFromEnvironmentVariables() {
        return credentialsFromEnvironmentVariables;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return "Authentication stopped while uploading coverage reports. A password or username was supplied, " +
            "which was not expected.";
    }

    /**
     * The sample covers only the false case.
     */
    static List<CredentialsNotExpectedMessage> createTestInstances() {
        return Collections.singletonList(new CredentialsNotExpectedMessage(false));
    }
}
