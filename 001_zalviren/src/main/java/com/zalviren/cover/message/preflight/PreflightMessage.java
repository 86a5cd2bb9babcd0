package com.zalviren.cover.message.preflight;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Base class for failures of the project's own tests, run before any test is generated.
 */
public abstract class PreflightMessage extends BaseMessage {
  /**
   * Redeclared abstract so each preflight message supplies its own text, excluded from JSON.
   */
  @Override
  @JsonIgnore
  public abstract String getMessage();
}
