/*
 * Environment message with no fields that reports that test creation was cancelled, using fixed
 * text and one sample instance.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class AnalysisCancelledMessage extends EnvironmentMessage {

    @Override
    @JsonIgnore
    public String getMessage() {
        return "Test creation was cancelled";
    }

    static List<AnalysisCancelledMessage> createTestInstances() {
        return Collections.singletonList(new AnalysisCancelledMessage());
    }
}
