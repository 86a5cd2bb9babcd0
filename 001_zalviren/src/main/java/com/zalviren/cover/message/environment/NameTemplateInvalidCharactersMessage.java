package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/** A message indicating that a class or method name template contains invalid characters. */
public class NameTemplateInvalidCharactersMessage extends EnvironmentMessage {
  /**
   * False means the template is for a method name.
   */
  public final boolean isClassNameTemplate;
  public final String template;

  /**
   * Create a new NameTemplateInvalidCharactersMessage.
   *
   * @param isClassNameTemplate Is the template for a class name i.e. not a method name
   * @param template The template containing the invalid characters.
   */
  public NameTemplateInvalidCharactersMessage(
      @JsonProperty("isClassNameTemplate") boolean isClassNameTemplate,
      @JsonProperty("template") String template) {
    this.isClassNameTemplate = isClassNameTemplate;
    this.template = template;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The quotes make leading or trailing spaces visible. For example, (true, "!${CLASS_NAME}")
    // gives "Invalid characters in class name template: '!${CLASS_NAME}'".
    return "Invalid characters in "
        + (isClassNameTemplate ? "class name template" : "method name template")
        + ": '"
        + template
        + "'";
  }

  /**
   * Create a list of test instances for this class.
   *
   * @return The list of default test instances for this class.
   */
  static List<NameTemplateInvalidCharactersMessage> createTestInstances() {
    return Arrays.asList(
        new NameTemplateInvalidCharactersMessage(true, "!${CLASS_NAME}"),
        new NameTemplateInvalidCharactersMessage(false, "1${METHOD_NAME}"));
  }
}
