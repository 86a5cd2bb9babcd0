package com.zalviren.cover.message.verification;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Base class for a generated test that failed verification: it did not compile or did not pass.
 */
public abstract class VerificationMessage extends BaseMessage {
  /**
   * Redeclared abstract so each verification message supplies its own text, excluded from JSON.
   */
  @Override
  @JsonIgnore
  public abstract String getMessage();
}
