package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/**
 * The replacement variable in the template (either "class name" or "method name" one) was invalid,
 * since it meets the following criteria:
 *
 * <ul>
 *   <li>It contains the special character "${"
 *   <li>It does <b>not</b> contain a closing special character "}"
 * </ul>
 */
public class NameTemplateUnterminatedVariableMessage extends EnvironmentMessage {

  /**
   * Holds the whole template; unlike NameTemplateInvalidVariableMessage, no variable name is
   * stored.
   */
  public final boolean isClassNameTemplate;
  public final String template;

  public NameTemplateUnterminatedVariableMessage(
      @JsonProperty("isClassNameTemplate") boolean isClassNameTemplate,
      @JsonProperty("template") String template) {
    this.isClassNameTemplate = isClassNameTemplate;
    this.template = template;
  }

  /**
   * Kept out of JSON. For example, (true, "${CLASS_NAMETest") gives "Unterminated variable in
   * class name template: '${CLASS_NAMETest'".
   */
  @Override
  @JsonIgnore
  public String getMessage() {
    return "Unterminated variable in "
        + (isClassNameTemplate ? "class name template" : "method name template")
        + ": "
        + "'"
        + template
        + "'";
  }

  /**
   * Both samples open "${" and never close it, one for each template kind.
   */
  static List<NameTemplateUnterminatedVariableMessage> createTestInstances() {
    return Arrays.asList(
        new NameTemplateUnterminatedVariableMessage(true, "${CLASS_NAMETest"),
        new NameTemplateUnterminatedVariableMessage(false, "test${METHOD_NAME"));
  }
}
