/*
 * Signals that environment checks failed; it has no fields, so every instance gives the same fixed
 * text pointing at errors logged earlier.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class EnvironmentChecksMessage extends EnvironmentMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Environment checks failed, please address logged errors";
    }

    static List<EnvironmentChecksMessage> createTestInstances() {
        return Collections.singletonList(new EnvironmentChecksMessage());
    }
}
