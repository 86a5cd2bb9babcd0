/*
 * Reports an unknown variable inside a class or method name template, keeping the flag, the full
 * template and the offending variable text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class NameTemplateInvalidVariableMessage extends EnvironmentMessage {

  public final boolean isClassNameTemplate;

  public final String template;

  /**
   * In the test instances this holds the variable with its ${ } delimiters, and it is quoted
   * verbatim in the text.
   */
  public final String variable;

  public NameTemplateInvalidVariableMessage(
      @JsonProperty("isClassNameTemplate") final boolean isClassNameTemplate,
      @JsonProperty("template") final String template,
      @JsonProperty("variable") final String variable) {

    this.isClassNameTemplate = isClassNameTemplate;
    this.template = template;
    this.variable = variable;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The variable comes first, then the template: true, "${CLAS_NAME}Test" and "${CLAS_NAME}"
    // give "Invalid variable '${CLAS_NAME}' in class name template: '${CLAS_NAME}Test'".
    return "Invalid variable '" + this.variable + "' in " + (this.isClassNameTemplate ? "class name template" : "method name template") + ": '" + this.template + "'";
  }

  @TestingOnly
  static List<NameTemplateInvalidVariableMessage> createTestInstances() {
    return Arrays.asList(
        new NameTemplateInvalidVariableMessage(true, "${CLAS_NAME}Test", "${CLAS_NAME}"),
        new NameTemplateInvalidVariableMessage(false, "test${METOD_NAME}", "${METOD_NAME}"));
  }
}
