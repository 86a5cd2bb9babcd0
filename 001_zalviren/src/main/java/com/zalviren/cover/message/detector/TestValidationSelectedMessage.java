/*
 * Reports which test validation was selected, as a state plus an optional suffix that getMessage
 * appends directly. Only state is read from JSON, so a message read back always has an empty
 * suffix.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class TestValidationSelectedMessage extends ProgressInfoMessage {

    public final String state;
    public final String testSuffix;

    /**
     * Jackson uses this one-argument constructor, so testSuffix is never read from JSON and is set
     * empty.
     */
    public TestValidationSelectedMessage(@JsonProperty("state") String state) {
        this.state = state;
        this.testSuffix = "";
    }

    public TestValidationSelectedMessage(String state, String testSuffix) {
        this.state = state;
        this.testSuffix = testSuffix;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // No separator is added: state "success" with suffix "X" gives "Selected test validation:
        // successX".
        return "Selected test validation: " + state + testSuffix;
    }

    static List<TestValidationSelectedMessage> createTestInstances() {
        return Collections.singletonList(new TestValidationSelectedMessage("success"));
    }
}
