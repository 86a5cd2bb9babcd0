/*
 * Reports a class or method name template in which a variable is opened but never closed, keeping
 * the flag and the template text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class NameTemplateUnterminatedVariableMessage extends EnvironmentMessage {

  public final boolean isClassNameTemplate;

  public final String template;

  public NameTemplateUnterminatedVariableMessage(
      @JsonProperty("isClassNameTemplate") final boolean isClassNameTemplate,
      @JsonProperty("template") final String template) {

    this.isClassNameTemplate = isClassNameTemplate;
    this.template = template;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // For false and "test${METHOD_NAME", the text is "Unterminated variable in method name
    // template: 'test${METHOD_NAME'". The position of the unterminated variable is not recorded.
    return "Unterminated variable in " + (this.isClassNameTemplate ? "class name template" : "method name template") + ": '" + this.template + "'";
  }

  @TestingOnly
  static List<NameTemplateUnterminatedVariableMessage> createTestInstances() {
    return Arrays.asList(
        new NameTemplateUnterminatedVariableMessage(true, "${CLASS_NAMETest"),
        new NameTemplateUnterminatedVariableMessage(false, "test${METHOD_NAME"));
  }
}
