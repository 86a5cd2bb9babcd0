/*
 * Stateless environment message rejecting a class name template that is nothing but the
 * ${CLASS_NAME} placeholder; the text is fixed and no template value is kept.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class ClassNameTemplateOnlyVariableMessage extends EnvironmentMessage {

    @Override
    @JsonIgnore
    public String getMessage() {
        return "Class name template consists only of ${CLASS_NAME}";
    }

    @TestingOnly
    static List<ClassNameTemplateOnlyVariableMessage> createTestInstances() {
        return Collections.singletonList(new ClassNameTemplateOnlyVariableMessage());
    }
}
