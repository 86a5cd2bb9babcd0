/*
 * Environment message with no fields that reports a stopped coverage report upload because no
 * username or password was supplied. It uses fixed text and one sample.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class CredentialsNotSuppliedMessage extends EnvironmentMessage {

    @Override
    @JsonIgnore
    public String getMessage() {
        return "Authentication stopped while uploading coverage reports because " +
                "password or username were not supplied";
    }

    static List<CredentialsNotSuppliedMessage> createTestInstances() {
        return Collections.singletonList(new CredentialsNotSuppliedMessage());
    }
}
