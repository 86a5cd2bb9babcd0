/*
 * Reports invalid characters in a user-supplied name template, with a flag choosing whether it is
 * the class name or the method name template.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class NameTemplateInvalidCharactersMessage extends EnvironmentMessage {

  /**
   * True selects the class name template wording; false selects the method name wording.
   */
  public final boolean isClassNameTemplate;

  public final String template;

  public NameTemplateInvalidCharactersMessage(
      @JsonProperty("isClassNameTemplate") final boolean isClassNameTemplate,
      @JsonProperty("template") final String template) {

    this.isClassNameTemplate = isClassNameTemplate;
    this.template = template;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // For example, isClassNameTemplate false and template "1${METHOD_NAME}" give "Invalid
    // characters in method name template: '1${METHOD_NAME}'".
    return "Invalid characters in " + (this.isClassNameTemplate ? "class name template" : "method name template") + ": '" + this.template + "'";
  }

  @TestingOnly
  static List<NameTemplateInvalidCharactersMessage> createTestInstances() {
    return Arrays.asList(
        new NameTemplateInvalidCharactersMessage(true, "!${CLASS_NAME}"),
        new NameTemplateInvalidCharactersMessage(false, "1${METHOD_NAME}"));
  }
}
