/*
 * Reports a name template that holds a variable it does not accept. It keeps three things: which
 * template kind is meant, the full template and the offending variable. Jackson rebuilds it
 * through the constructor's named properties, while getMessage is derived from the fields and left
 * out of JSON.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * The replacement variable in the template (either "class name" or "method name" one) is invalid.
 */
public class NameTemplateInvalidVariableMessage extends EnvironmentMessage {

  public final boolean isClassNameTemplate;
  public final String template;
  public final String variable;

  public NameTemplateInvalidVariableMessage(
      @JsonProperty("isClassNameTemplate") boolean isClassNameTemplate,
      @JsonProperty("template") String template,
      @JsonProperty("variable") String variable) {
    this.isClassNameTemplate = isClassNameTemplate;
    this.template = template;
    this.variable = variable;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // With true, "${CLAS_NAME}Test" and "${CLAS_NAME}" this yields: Invalid variable
    // '${CLAS_NAME}' in class name template: '${CLAS_NAME}Test'.
    return "Invalid variable '"
        + variable
        + "' in "
        + (isClassNameTemplate ? "class name template" : "method name template")
        + ": "
        + "'"
        + template
        + "'";
  }

  static List<NameTemplateInvalidVariableMessage> createTestInstances() {
    return Arrays.asList(
        new NameTemplateInvalidVariableMessage(true, "${CLAS_NAME}Test", "${CLAS_NAME}"),
        new NameTemplateInvalidVariableMessage(false, "test${METOD_NAME}", "${METOD_NAME}"));
  }
}
