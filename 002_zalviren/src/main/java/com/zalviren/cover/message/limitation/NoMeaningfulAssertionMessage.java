/*
 * A fixed-text report that no generated test had a meaningful assertion. With no fields, a single
 * sample covers its only form.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/** There was no valid test (not meaningful). */
public class NoMeaningfulAssertionMessage extends LimitationMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "No meaningful assertion";
  }

  @TestingOnly
  static List<NoMeaningfulAssertionMessage> createTestInstances() {
    return Collections.singletonList(new NoMeaningfulAssertionMessage());
  }
}
