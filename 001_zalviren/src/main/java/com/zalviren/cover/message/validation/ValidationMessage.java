package com.zalviren.cover.message.validation;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Base class for the outcomes of validating the generated tests with the validation command.
 */
public abstract class ValidationMessage extends BaseMessage {
  /**
   * Redeclared abstract so each validation message supplies its own text, excluded from JSON.
   */
  @Override
  @JsonIgnore
  public abstract String getMessage();
}
