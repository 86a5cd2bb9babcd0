/*
 * Writes the instruction sentence that opens the prompt. It names the test framework, the test
 * class name, the methods to test and the class that declares them. Example: JUnit 4 is chosen,
 * the naming scheme yields CalcTest, and the group holds Calc's add and sub. The text is then
 * "Write a JUnit 4 test called CalcTest for " plus both method descriptions joined by ", ", then "
 * in the Calc Java class. Use imports." followed by a blank line.
 */
package com.zalviren.cover.remote_ai.client.openai;

import com.zalviren.assertion.generator.core.MethodInvoker;
import com.zalviren.translator.NameTemplate;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.remote_ai.client.prompt.ExplanationBuilder;

import java.util.stream.Collectors;

final class TestInstructionPrompt implements MethodInvoker.Result {
    private final String instructions;

    public TestInstructionPrompt(MethodGroup group, Configuration configuration) {
        final StringBuilder builder = new StringBuilder();
        {
            builder.append("Write a ");
            // Any configuration without the Jupiter 5 feature enabled gets JUnit 4.
            if (configuration.isEnabled(Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5)) {
                builder.append("JUnit Jupiter ");
            } else {
                builder.append("JUnit 4 ");
            }
            builder.append("test called ");
            // The test class name comes from the configured class naming scheme. The first tag
            // allowed for class-name templates is bound to the simple name of the outermost class.
            // So a nested class under test is named after its top-level class.
            final NameTemplate template =
                    NameTemplate.parse(configuration.getClassScheme(), NameTemplate.TemplateType.ClassName);
            final String key = NameTemplate.TemplateType.ClassName.allowedTags[0];
            builder.append(
                    template.instantiate(
                            java.util.Collections.singletonMap(
                                    key,
                                    ClassName.fromQualifiedName(group.getClassName()).getOutermostClassName().getSimpleClassName())));
            builder.append(" for ");
            // Each method of the group is described once, in the group's order, separated by
            // commas.
            builder.append(
                    group.getMethods()
                            .stream()
                            .map(ExplanationBuilder::describeMethod)
                            .collect(Collectors.joining(", ")));
            // Here the class's own simple name is used, not the outermost one, so the two names
            // differ for a nested class. The trailing blank line separates the instruction from
            // the class source that follows it.
            builder.append(
                    " in the " +
                            ClassName.fromQualifiedName(group.getClassName()).getSimpleClassName() +
                            " Java class. Use imports.\n\n");
        }
        this.instructions = builder.toString();
    }

    @Override
    public String toString() {
        return this.instructions;
    }
}
