/*
 * Preflight result stating that the project's tests timed out under a given command, with the
 * limit held as preformatted text. getMessage returns fixed text; the command and timeout are the
 * serialized details.
 */
package com.zalviren.cover.message.preflight;

import com.zalviren.cover.util.Configuration2;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.apache.commons.lang3.time.DurationFormatUtils;

import java.util.Collections;
import java.util.List;

public class TestsFailedForTimeoutMessage
    extends PreflightMessage
{
  public final String command;
  /**
   * Kept as text. The test instance derives it from Configuration2.extraLongTimeout through
   * DurationFormatUtils.formatDurationWords (e.g. "30 minutes") rather than from a literal.
   */
  public final String timeout;

  public TestsFailedForTimeoutMessage(
      @JsonProperty("command") String command,
      @JsonProperty("timeout") String timeout)
  {
    this.command = command;
    this.timeout = timeout;
  }

  static public List<TestsFailedForTimeoutMessage> createTestInstances()
  {
    // formatDurationWords takes milliseconds; the two true flags suppress leading and trailing
    // zero units, so a whole number of minutes prints without hours or seconds.
    return Collections.singletonList(
        new TestsFailedForTimeoutMessage(
            "mvn test",
            DurationFormatUtils.formatDurationWords(
                Configuration2.extraLongTimeout.toMillis(), true, true)
        ));
  }

  @JsonIgnore
  @Override public String getMessage()
  {
    return "Validation Failed For Timeout Message";
  }
}
