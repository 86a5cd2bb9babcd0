/*
 * A marker limitation for an assertion that depends on time; it carries no data and returns fixed
 * text.
 */
package com.zalviren.cover.message.limitation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/**
 * Time sensitive assertion limitation message
 */
public class TimeSensitiveAssertionMessage
    extends LimitationMessage
{
  /**
   * This empty constructor lets Jackson build the object from JSON with no properties.
   */
  @JsonCreator
  public TimeSensitiveAssertionMessage()
  {}

  @JsonIgnore
  @Override public String getMessage()
  {
    return "Time sensitive assertion";
  }

  static List<TimeSensitiveAssertionMessage> createTestInstances()
  {
    return Collections.singletonList(new TimeSensitiveAssertionMessage());
  }
}
