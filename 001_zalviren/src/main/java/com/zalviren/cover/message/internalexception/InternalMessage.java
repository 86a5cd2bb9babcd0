package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * When there is a problem with Cover and not something the user needs to worry about.
 * If a problem is not user-facing then it should be an InternalMessage.
 */
public abstract class InternalMessage extends BaseMessage {

  /**
   * Redeclared abstract so every internal message builds its own text. JsonIgnore keeps it out of
   * the JSON.
   */
  @Override
  @JsonIgnore
  public abstract String getMessage();
}
