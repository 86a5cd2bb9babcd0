/*
 * Carries the class names chosen for static mocking as one comma-separated string. The public
 * constructor joins a list, and the private constructor takes an already joined string from the
 * JSON key classNames. getMessage puts fixed text in front of the string.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class MockStaticClassNamesDetectedMessage extends ProgressInfoMessage {

    public final String classNames;

    /**
     * The JSON key is classNames, and it fills the classNames field even though the parameter is
     * called prefixes.
     */
    private MockStaticClassNamesDetectedMessage(@JsonProperty("classNames") String prefixes) {
        this.classNames = prefixes;
    }

    public MockStaticClassNamesDetectedMessage(List<String> prefixes) {
        // Joins with ", ", so the list foo, bar becomes "foo, bar", the same text as the sample
        // below.
        this.classNames = String.join(", ", prefixes);
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return "Class names for static mocking detected: " + classNames;
    }

    static List<MockStaticClassNamesDetectedMessage> createTestInstances() {
        return Collections.singletonList(new MockStaticClassNamesDetectedMessage("foo, bar"));
    }
}
