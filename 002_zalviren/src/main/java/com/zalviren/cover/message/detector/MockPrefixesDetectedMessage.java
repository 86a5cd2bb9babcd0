/*
 * Reports the prefixes of classes chosen for mocking, flattening the list into a single text field
 * at construction.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * This message carries the comma-separated join of the detected prefixes.
 */
public class MockPrefixesDetectedMessage extends ProgressInfoMessage {
  // Joined list of prefixes of classes to mock
  public final String prefixes;

  /**
   * Private. Jackson uses it to restore the already-joined text, and createTestInstances uses it
   * too; it does not split or re-join.
   */
  private MockPrefixesDetectedMessage(@JsonProperty("prefixes") String prefixes) {
    this.prefixes = prefixes;
  }

  /**
   * Joins with ", ", so ["com.a", "com.b"] becomes "com.a, com.b". An empty list gives "", and a
   * null element is written as "null".
   */
  public MockPrefixesDetectedMessage(List<String> prefixes) {
    this.prefixes = String.join(", ", prefixes);
  }

  @Override
  public @JsonIgnore String getMessage() {
    return "Prefixes for classes to mock detected: " + this.prefixes;
  }

  @TestingOnly
  static List<MockPrefixesDetectedMessage> createTestInstances() {
    return Collections.singletonList(new MockPrefixesDetectedMessage("foo"));
  }
}
