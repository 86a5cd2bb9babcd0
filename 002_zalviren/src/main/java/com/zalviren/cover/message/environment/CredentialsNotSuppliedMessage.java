/*
 * Stateless environment message for coverage report upload stopping because a username or password
 * was missing; it has no fields, and its fixed text is excluded from JSON output.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class CredentialsNotSuppliedMessage extends EnvironmentMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Authentication stopped while uploading coverage reports because password or " +
                "username were not supplied";
    }

    @TestingOnly
    static List<CredentialsNotSuppliedMessage> createTestInstances() {
        return Collections.singletonList(new CredentialsNotSuppliedMessage());
    }
}
