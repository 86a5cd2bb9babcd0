/*
 * Environment message for a class name template judged too long, carrying the offending template
 * string, which getMessage wraps in single quotes.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class ClassNameTemplateTooLongMessage extends EnvironmentMessage {
    public final String template;

    public ClassNameTemplateTooLongMessage(@JsonProperty("template") String template) {
        this.template = template;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return "Too long class name template: '" + template + "'";
    }

    @TestingOnly
    static List<ClassNameTemplateTooLongMessage> createTestInstances() {
        // The sample is a long literal ending in the ${CLASS_NAME} placeholder; this class itself
        // applies no length limit.
        return Collections.singletonList(new ClassNameTemplateTooLongMessage("Loooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooooong${CLASS_NAME}"));
    }
}
