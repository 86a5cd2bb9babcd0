/*
 * Carries one free-text reason for a sandboxing policy violation and exposes it through
 * getMessage. Jackson binds the reason from the sandboxViolationReason property, while the
 * composed text is left out of serialization.
 */
package com.zalviren.cover.message.limitation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/** Sandboxing policy violation message. */
@SuppressWarnings("WeakerAccess") /* API Class */ public class SandboxingPolicyViolationMessage
    extends LimitationMessage
{
  public final String sandboxViolationReason;

  @JsonCreator
  public SandboxingPolicyViolationMessage(
      @JsonProperty("sandboxViolationReason") String sandboxViolationReason)
  {
    this.sandboxViolationReason = sandboxViolationReason;
  }

  @JsonIgnore
  @Override public String getMessage()
  {
    // A null reason is appended as the text null rather than rejected.
    return "Sandboxing policy violation. Reason: " + sandboxViolationReason;
  }

  static List<SandboxingPolicyViolationMessage> createTestInstances()
  {
    return Collections.singletonList(
        new SandboxingPolicyViolationMessage("Some sandboxing reason"));
  }
}
