/*
 * Reports the class names chosen for static mocking, flattening the list into a single text field
 * when the message is built from a list.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * This message carries the comma-separated join of the detected class names.
 */
public class MockStaticClassNamesDetectedMessage extends ProgressInfoMessage {
  // Joined list of class names to statically mock
  public final String classNames;

  /**
   * Private. Jackson and createTestInstances use it to set the joined text directly, so the test
   * value "foo, bar" is stored unchanged.
   */
  private MockStaticClassNamesDetectedMessage(@JsonProperty("classNames") String classNames) {
    this.classNames = classNames;
  }

  /**
   * Joins with ", ", so ["A", "B"] becomes "A, B". An empty list gives an empty string, and a null
   * element is written as "null".
   */
  public MockStaticClassNamesDetectedMessage(List<String> classNames) {
    this.classNames = String.join(", ", classNames);
  }

  @Override
  public @JsonIgnore String getMessage() {
    return "Class names for static mocking detected: " + this.classNames;
  }

  @TestingOnly
  static List<MockStaticClassNamesDetectedMessage> createTestInstances() {
    return Collections.singletonList(new MockStaticClassNamesDetectedMessage("foo, bar"));
  }
}
