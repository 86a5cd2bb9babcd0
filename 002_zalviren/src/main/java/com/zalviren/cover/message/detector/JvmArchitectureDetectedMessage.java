/*
 * Reports whether the JVM is 64-bit, holding the answer as a single flag.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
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
  public @JsonIgnore String getMessage() {
    // The text is the same for both flag values. sixtyFourBit travels only as a serialized field,
    // and the test data covers both true and false.
    return "Detected JVM architecture";
  }

  @TestingOnly
  static List<JvmArchitectureDetectedMessage> createTestInstances() {
    return Arrays.asList(
        new JvmArchitectureDetectedMessage(true),
        new JvmArchitectureDetectedMessage(false));
  }
}
