/*
 * Turns a name template string into an ordered array of literal and variable parts, rejecting bad
 * characters, unknown or unterminated ${...} variables, class-name templates whose literal text is
 * empty or 128 or more characters, and templates that use none of the type's allowed tags.
 * instantiate then requires a value for every allowed tag and renders the parts left to right,
 * giving each variable the text built so far so it can decide whether to run its value through
 * StringHelper.upperFirst.
 */
package com.zalviren.translator;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.ClassNameTemplateOnlyVariableMessage;
import com.zalviren.cover.message.environment.ClassNameTemplateTooLongMessage;
import com.zalviren.cover.message.environment.NameTemplateInvalidCharactersMessage;
import com.zalviren.cover.message.environment.NameTemplateInvalidVariableMessage;
import com.zalviren.cover.message.environment.NameTemplateMissingVariablesMessage;
import com.zalviren.cover.message.environment.NameTemplateUnterminatedVariableMessage;
import com.zalviren.cover.util.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Representation and parser/instantiator for name templates, such as
 * "${CLASS_NAME}Test" and "test${INNER_CLASS_NAME}${METHOD_NAME}".
 */
public final class NameTemplate {

  /**
   * What kind of name is being templatised.
   */
  public static enum TemplateType {
    ClassName("class name template", "CLASS_NAME"),
    MethodName("method name template", "METHOD_NAME", "INNER_CLASS_NAME");

    private String displayName;
    /**
     * Variable names that parse accepts for this type; instantiate also demands a map key for
     * every one of them, even tags the template never uses.
     */
    public String[] allowedTags;

    private TemplateType(String displayName, String... allowedTags) {
      this.displayName = displayName;
      this.allowedTags = allowedTags;
    }

    @Override
    public final String toString() {
      return this.displayName;
    }
  }

  /**
   * Parts in the order they occur in the template; instantiate concatenates them in this order.
   */
  private TemplatePart[] parts;
  private TemplateType type;

  private NameTemplate(TemplatePart[] parts, TemplateType type) {
    this.parts = parts;
    this.type = type;
  }

  /**
   * Parse a template. If successful the result can be used to {@link #instantiate instantiate} with
   * concrete values.
   */
  public static NameTemplate parse(String template, TemplateType type) {
    int offset = 0;
    ArrayList<TemplatePart> parts = new ArrayList<>();

    // Each pass consumes the literal text up to the next "${" plus that variable; e.g.
    // "${CLASS_NAME}Test" gives an empty raw (skipped) and variable CLASS_NAME with offset moved
    // to 13, then literal "Test", which ends the loop.
    while (offset < template.length()) {
      int variableOffset = template.indexOf("${", offset);
      String raw =
          variableOffset == -1
              ? template.substring(offset)
              : template.substring(offset, variableOffset);

      if (!raw.isEmpty()) {
        if (!raw.chars().allMatch(Character::isJavaIdentifierPart)) {
          throw new BaseException(
              new NameTemplateInvalidCharactersMessage(type == TemplateType.ClassName, template));
        }

        // Only a literal at the very start of the template is barred from beginning with a digit;
        // a literal that follows a variable may begin with one.
        if (offset == 0 && Character.isDigit(raw.charAt(0))) {
          throw new BaseException(
              new NameTemplateInvalidCharactersMessage(type == TemplateType.ClassName, template));
        }

        parts.add(new LiteralPart(raw));
      }

      if (variableOffset != -1) {
        // The first "}" after "${" closes the variable, so whatever lies between, including
        // another "${", becomes the name and must equal an allowed tag.
        int variableEnd = template.indexOf("}", variableOffset);
        if (variableEnd == -1) {
          throw new BaseException(
              new NameTemplateUnterminatedVariableMessage(
                  type == TemplateType.ClassName, template));
        }
        String variableName = template.substring(variableOffset + 2, variableEnd);

        if (!Stream.of(type.allowedTags).anyMatch(tag -> tag.equals(variableName))) {
          throw new BaseException(
              new NameTemplateInvalidVariableMessage(
                  type == TemplateType.ClassName,
                  template,
                  template.substring(variableOffset, variableEnd + 1)));
        }
        parts.add(new VariablePart(variableName));

        offset = variableEnd + 1;
      } else {
        offset = template.length();
      }
    }

    if (type == TemplateType.ClassName) {
      // LiteralPart.render ignores both arguments, so null is passed; only literal characters
      // count here, since no variable values are known yet.
      int literalLength =
          parts
              .stream()
              .filter(LiteralPart.class::isInstance)
              .map(LiteralPart.class::cast)
              .mapToInt(part -> part.render(null, null).length())
              .sum();

      if (literalLength == 0) {
        throw new BaseException(new ClassNameTemplateOnlyVariableMessage());
      } else if (literalLength >= 128) {
        throw new BaseException(new ClassNameTemplateTooLongMessage(template));
      }
    }

    // Throws only when no allowed tag appears at all, so a method template with just
    // ${METHOD_NAME} passes.
    if (Arrays.stream(type.allowedTags)
        .noneMatch(
            tag ->
                parts
                    .stream()
                    .filter(VariablePart.class::isInstance)
                    .map(VariablePart.class::cast)
                    .anyMatch(part -> part.key.equals(tag)))) {
      throw new BaseException(
          new NameTemplateMissingVariablesMessage(type == TemplateType.ClassName, template));
    }

    return new NameTemplate(parts.toArray(new TemplatePart[0]), type);
  }

  /**
   * Substitute values for template parts. Values can be in any order but must include values for all
   * standard keys (class name template includes CLASS_NAME).
   */
  public final String instantiate(Map<String, String> values) {
    if (!values.keySet().containsAll(Arrays.asList(type.allowedTags))) {
      throw new RuntimeException(
          "instantiate must be passed values for all of: "
              + String.join(", ", type.allowedTags));
    }

    StringBuilder sb = new StringBuilder();
    for (TemplatePart part : parts) {
      // Passing the accumulated output as prefix lets a variable see the character before it; e.g.
      // with parts "test" and METHOD_NAME and the value "foo", the prefix "test" ends in a letter,
      // so "foo" goes through upperFirst.
      sb.append(part.render(values, sb.toString()));
    }

    return sb.toString();
  }

  interface TemplatePart {
    public String render(Map<String, String> values, String prefix);
  }

  private static class LiteralPart implements TemplatePart {
    private String text;

    public LiteralPart(String text) {
      this.text = text;
    }

    @Override
    public final String render(Map<String, String> values, String prefix) {
      return text;
    }
  }

  private static class VariablePart implements TemplatePart {
    private String key;

    public VariablePart(String key) {
      this.key = key;
    }

    @Override
    public final String render(Map<String, String> values, String prefix) {
      String value = values.get(key);
      // A variable at the start, or after a character that is not a letter or digit such as '_',
      // keeps its value as given; empty values are never passed to upperFirst.
      if (!prefix.isEmpty() && Character.isLetterOrDigit(prefix.charAt(prefix.length() - 1))) {
        if (!value.isEmpty()) {
          value = StringHelper.upperFirst(value);
        }
      }
      return value;
    }
  }
}
