/*
 * Reports that a fact was not detected; it has no fields and extends DetectionMessage directly.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class FactNotDetectedMessage extends DetectionMessage {
    @Override
    @JsonIgnore
    public String getMessage() {
        // Fixed text; all instances are equal.
        return "Not Detected";
    }

    static List<FactNotDetectedMessage> createTestInstances() {
        return Collections.singletonList(new FactNotDetectedMessage());
    }
}
