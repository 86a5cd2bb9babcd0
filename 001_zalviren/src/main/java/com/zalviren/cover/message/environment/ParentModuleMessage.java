package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/**
 * The target project is a "parent module", an aggregate of child entities, but doesn't include any
 * classes to test.
 */
public class ParentModuleMessage extends EnvironmentMessage {

  /**
   * This class adds no fields, so every instance gives the same fixed text.
   */
  @Override
  @JsonIgnore
  public String getMessage() {
    return "Submodules found, but no classes to analyze";
  }

  static List<ParentModuleMessage> createTestInstances() {
    return Collections.singletonList(new ParentModuleMessage());
  }
}
