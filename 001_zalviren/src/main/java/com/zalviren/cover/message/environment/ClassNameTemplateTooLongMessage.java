/*
 * Reports a class name template that is too long and shows the template in its text. The check
 * itself happens elsewhere; the message only carries the template.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class ClassNameTemplateTooLongMessage extends EnvironmentMessage
{
    public final String template;

    public ClassNameTemplateTooLongMessage(@JsonProperty("template") String template) {
        this.template = template;
    }

    @Override
    @JsonIgnore
    public String getMessage()
    {
        // Wraps the template in single quotes so that leading or trailing spaces stay visible, as
        // in 'abc${CLASS_NAME}'.
        return "Too long class name template: '" + template + "'";
    }

    static List<ClassNameTemplateTooLongMessage> createTestInstances()
    {
        // The sample template is a long literal ending in ${CLASS_NAME}.
        return Collections.singletonList(
                new ClassNameTemplateTooLongMessage(
                "Loooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooong${CLASS_NAME}"));
    }
}
