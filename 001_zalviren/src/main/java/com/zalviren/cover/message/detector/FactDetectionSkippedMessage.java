/*
 * Reports that fact detection was skipped; it has no fields and extends DetectionMessage directly.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class FactDetectionSkippedMessage extends DetectionMessage {
    @Override
    @JsonIgnore
    public String getMessage() {
        // Fixed text; all instances are equal.
        return "Skipped";
    }

    static List<FactDetectionSkippedMessage> createTestInstances() {
        return Collections.singletonList(new FactDetectionSkippedMessage());
    }
}
