/*
 * Carries the prefixes of classes to mock as one comma-separated string, which is the only field.
 * A list is joined once at construction, and a string read back from JSON is kept as it is.
 * getMessage prefixes that string with fixed text.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class MockPrefixesDetectedMessage extends ProgressInfoMessage {

    public final String prefixes;

    /**
     * Jackson builds the object through this private constructor from the stored string, so
     * reading JSON back does not join the list a second time.
     */
    private MockPrefixesDetectedMessage(@JsonProperty("prefixes") String prefixes) {
        this.prefixes = prefixes;
    }

    public MockPrefixesDetectedMessage(List<String> prefixes) {
        // Joins with a comma and a space: the list foo, bar becomes "foo, bar".
        this.prefixes = String.join(", ", prefixes);
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return "Prefixes for classes to mock detected: " + prefixes;
    }

    static List<MockPrefixesDetectedMessage> createTestInstances() {
        return Collections.singletonList(new MockPrefixesDetectedMessage("foo"));
    }
}
