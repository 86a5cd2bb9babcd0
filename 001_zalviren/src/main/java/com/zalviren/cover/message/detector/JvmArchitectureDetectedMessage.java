/*
 * Reports the detected JVM architecture as a single boolean for 64-bit.
 */
package com.zalviren.cover.message.detector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class JvmArchitectureDetectedMessage extends ProgressInfoMessage {

    public final boolean sixtyFourBit;

    public JvmArchitectureDetectedMessage(@JsonProperty("sixtyFourBit") boolean sixtyFourBit) {
        this.sixtyFourBit = sixtyFourBit;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // The same text for both values, so the architecture shows only in the field.
        return "Detected JVM architecture";
    }

    static List<JvmArchitectureDetectedMessage> createTestInstances() {
        // One sample for each value of the flag.
        return Arrays.asList(
                new JvmArchitectureDetectedMessage(true), new JvmArchitectureDetectedMessage(false));
    }
}
