/*
 * Reports a class or method name template that lacks required variables, keeping the flag and the
 * template text for display and JSON round-tripping.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class NameTemplateMissingVariablesMessage extends EnvironmentMessage {

  public final boolean isClassNameTemplate;

  public final String template;

  public NameTemplateMissingVariablesMessage(
      @JsonProperty("isClassNameTemplate") final boolean isClassNameTemplate,
      @JsonProperty("template") final String template) {

    this.isClassNameTemplate = isClassNameTemplate;
    this.template = template;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // For true and "Test", the text is "Variables missing in class name template: 'Test'". The
    // template is quoted unchanged, with no escaping of inner quotes.
    return "Variables missing in " + (this.isClassNameTemplate ? "class name template" : "method name template") + ": '" + this.template + "'";
  }

  @TestingOnly
  static List<NameTemplateMissingVariablesMessage> createTestInstances() {
    return Arrays.asList(
        new NameTemplateMissingVariablesMessage(true, "Test"),
        new NameTemplateMissingVariablesMessage(false, "test"));
  }
}
