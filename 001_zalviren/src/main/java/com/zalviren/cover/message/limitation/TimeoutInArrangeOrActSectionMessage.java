/*
 * Reports that building the arrange/act part of a test ran past a time limit, keeping the limit as
 * text and inserting it into a fixed sentence.
 */
package com.zalviren.cover.message.limitation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Timeout in arrange/act section limitation message
 */
public class TimeoutInArrangeOrActSectionMessage
    extends LimitationMessage
{
  public final String timeout;

  @JsonCreator
  public TimeoutInArrangeOrActSectionMessage(
      @JsonProperty("timeout") String timeout)
  {
    this.timeout = timeout;
  }

  @JsonIgnore
  @Override public String getMessage()
  {
    // The value is inserted verbatim before "seconds", so the test instance "2000" reads as more
    // than 2000 seconds; no unit conversion happens here.
    return String.format(
        "Creating the arrange/act section of your test took more than %s seconds.",
            timeout);
  }

  static List<TimeoutInArrangeOrActSectionMessage> createTestInstances()
  {
    return Collections.singletonList(
        new TimeoutInArrangeOrActSectionMessage("2000")
    );
  }
}
