/*
 * Reports a name template that contains no variables at all. It stores the template kind and the
 * template text, is rebuilt by Jackson through its annotated constructor, and builds its text in
 * getMessage, which is excluded from JSON.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * Template doesn't include any of the template variables.
 */
public class NameTemplateMissingVariablesMessage extends EnvironmentMessage {
  public final boolean isClassNameTemplate;
  public final String template;

  public NameTemplateMissingVariablesMessage(
      @JsonProperty("isClassNameTemplate") boolean isClassNameTemplate,
      @JsonProperty("template") String template) {
    this.isClassNameTemplate = isClassNameTemplate;
    this.template = template;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // For false and "test" the text is: Variables missing in method name template: 'test'.
    return "Variables missing in "
        + (isClassNameTemplate ? "class name template" : "method name template")
        + ": "
        + "'"
        + template
        + "'";
  }

  static List<NameTemplateMissingVariablesMessage> createTestInstances() {
    return Arrays.asList(
        new NameTemplateMissingVariablesMessage(true, "Test"),
        new NameTemplateMissingVariablesMessage(false, "test"));
  }
}
