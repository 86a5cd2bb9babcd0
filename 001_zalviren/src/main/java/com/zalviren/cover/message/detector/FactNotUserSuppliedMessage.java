/*
 * Reports that a fact was not supplied by the user; it has no fields and extends DetectionMessage.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class FactNotUserSuppliedMessage extends DetectionMessage {
    @Override
    @JsonIgnore
    public String getMessage() {
        // Fixed text; all instances are equal.
        return "Not Supplied";
    }

    static List<FactNotUserSuppliedMessage> createTestInstances() {
        return Collections.singletonList(new FactNotUserSuppliedMessage());
    }
}
