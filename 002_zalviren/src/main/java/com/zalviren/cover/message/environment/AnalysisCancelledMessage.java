/*
 * Stateless environment message signalling that test creation was cancelled; every instance
 * renders the same fixed text, and the sample list holds one plain instance.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class AnalysisCancelledMessage extends EnvironmentMessage {

    @JsonIgnore
    @Override
    public String getMessage() {
        return "Test creation was cancelled";
    }

    @TestingOnly
    static List<AnalysisCancelledMessage> createTestInstances() {
        return Collections.singletonList(new AnalysisCancelledMessage());
    }
}
