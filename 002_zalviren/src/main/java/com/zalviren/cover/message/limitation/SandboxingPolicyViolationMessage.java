/*
 * Reports a sandbox policy violation with a free-text reason, which Jackson restores from
 * "sandboxViolationReason". The reason is printed after a fixed prefix.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/** Thrown when sandbox policy is violated. */
public class SandboxingPolicyViolationMessage extends LimitationMessage {
  public final String sandboxViolationReason;

  /** Constructor used by Jackson. */
  @JsonCreator
  public SandboxingPolicyViolationMessage(
      @JsonProperty("sandboxViolationReason") String sandboxViolationReason) {
    this.sandboxViolationReason = sandboxViolationReason;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // A null reason prints as the word "null", because string concatenation converts it that way.
    return "Sandboxing policy violation. Reason: " + sandboxViolationReason;
  }

  @TestingOnly
  static List<SandboxingPolicyViolationMessage> createTestInstances() {
    return Collections.singletonList(
        new SandboxingPolicyViolationMessage("Some sandboxing reason"));
  }
}
