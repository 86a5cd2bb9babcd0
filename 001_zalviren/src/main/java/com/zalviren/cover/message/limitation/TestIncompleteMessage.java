/*
 * Signals that a test could not be completed, optionally carrying a BaseException as the reason,
 * whose message is appended to the fixed text.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.exception.BaseException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Test incomplete message with optional reason
 */
public class TestIncompleteMessage
    extends LimitationMessage
{

  /**
   * Not final, so the reason can be replaced after construction; getMessage reads it on each call.
   */
  @Nullable
  public BaseException reason;

  @JsonCreator
  public TestIncompleteMessage(@JsonProperty("reason") @Nullable BaseException reason)
  {
    this.reason = reason;
  }

  @JsonIgnore
  @Override public String getMessage()
  {
    // The suffix is dropped both when there is no reason and when the reason has no message, so
    // neither case yields a trailing colon or null.
    return "Diffblue Cover can't complete test" +
        (reason == null || reason.getMessage() == null ?
            "" : ": " + reason.getMessage());
  }

  static List<TestIncompleteMessage> createTestInstances()
  {
    return Arrays.asList(
        new TestIncompleteMessage(
            new BaseException(new SandboxingPolicyViolationMessage("aaa")
            )),
        new TestIncompleteMessage(null));
  }
}
