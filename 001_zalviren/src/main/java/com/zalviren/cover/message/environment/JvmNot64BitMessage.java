package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/**
 * Has no fields, so every instance is equivalent and the default constructor is all JSON needs.
 */
public class JvmNot64BitMessage extends EnvironmentMessage {

  @JsonIgnore
  @Override
  public String getMessage() {
    return "The current JVM is not a 64-bit implementation";
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<JvmNot64BitMessage> createTestInstances() {
    return Collections.singletonList(new JvmNot64BitMessage());
  }
}
