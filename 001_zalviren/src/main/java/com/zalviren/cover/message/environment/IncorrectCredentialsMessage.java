/*
 * Signals that uploading coverage reports stopped on rejected credentials; it has no fields, so
 * the text is fixed and holds no username or password.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class IncorrectCredentialsMessage extends EnvironmentMessage {

  @JsonIgnore
  @Override
  public String getMessage() {
    return "Authentication stopped while uploading coverage reports because username or password are incorrect";
  }

  static List<IncorrectCredentialsMessage> createTestInstances() {
    return Collections.singletonList(new IncorrectCredentialsMessage());
  }
}
