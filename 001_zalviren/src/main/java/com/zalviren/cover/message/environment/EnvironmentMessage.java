package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Base class for environment problems. getMessage is ignored by JSON, so the text is rebuilt from
 * each subclass's fields and never serialized.
 */
public abstract class EnvironmentMessage extends BaseMessage {
  /**
   * @return the text describing this environment problem
   */
  @Override
  @JsonIgnore
  abstract public String getMessage();
}
