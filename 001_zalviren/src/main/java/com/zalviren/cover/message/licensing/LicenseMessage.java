package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Base class for messages reporting a problem with the license.
 */
public abstract class LicenseMessage extends BaseMessage {
  /**
   * Redeclared abstract so each license message supplies its own text, excluded from JSON.
   */
  @Override
  @JsonIgnore
  public abstract String getMessage();
}
