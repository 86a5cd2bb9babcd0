/*
 * Builds the single instruction sentence that opens the prompt, followed by a blank line. The
 * sentence names the test framework, the test class name, the methods to cover and the class they
 * belong to.
 */
package com.zalviren.cover.remote_ai.client.openai;

import com.zalviren.assertion.generator.core.TextFragments;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassUnderTest;
import com.zalviren.cover.remote_ai.client.prompt.MethodFormatter;
import com.zalviren.naming.NameValidation;
import com.zalviren.naming.NameValidation.NameKind;

import java.util.Collections;
import java.util.stream.Collectors;

final class TestInstructionPrompt implements TextFragments.Fragment {

  public TestInstructionPrompt(ClassUnderTest classUnderTest, Configuration configuration) {
    StringBuilder builder = new StringBuilder();
    builder.append("Write a ");
    // Only the JUnit Jupiter feature flag selects Jupiter wording; in every other case the text
    // says JUnit 4.
    if (configuration.isEnabled(Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5)) {
      builder.append("JUnit Jupiter ");
    } else {
      builder.append("JUnit 4 ");
    }
    builder.append("test called ");
    // The test class name comes from the configured class naming scheme. The first allowed
    // class-name tag is bound to the simple name of the outermost class, so a nested class gets a
    // test named after its top-level class.
    NameValidation validation = NameValidation.forScheme(configuration.getClassScheme(), NameKind.ClassName);
    String tag = NameKind.ClassName.allowedTags[0];
    ClassName className = ClassName.of(classUnderTest.getClassName());
    builder.append(validation.format(Collections.singletonMap(tag, className.getOutermostClassName().getSimpleClassName())));
    builder.append(" for ");
    // Each method is formatted by MethodFormatter and joined with ", ". An empty method list
    // leaves nothing between "for" and "in the".
    builder.append(
        classUnderTest.getMethods().stream()
            .map(MethodFormatter::format)
            .collect(Collectors.joining(", ")));
    builder.append(" in the ");
    // Unlike the test name, this uses the class's own simple name, not the outermost one.
    builder.append(ClassName.of(classUnderTest.getClassName()).getSimpleClassName());
    builder.append(" Java class. Use imports.");
    // The two newlines separate the instruction from the source fragment that follows it in the
    // prompt.
    builder.append("\n\n");
    this.instructions = builder.toString();
  }

  private final String instructions;

  @Override
  public String toString() {
    return instructions;
  }
}
