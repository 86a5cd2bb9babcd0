/*
 * Environment message with no fields that reports a class name template made up of nothing but the
 * ${CLASS_NAME} variable, with fixed text and one sample.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class ClassNameTemplateOnlyVariableMessage extends EnvironmentMessage
{
    @Override
    @JsonIgnore
    public String getMessage()
    {
        return "Class name template consists only of ${CLASS_NAME}";
    }

    static List<ClassNameTemplateOnlyVariableMessage> createTestInstances()
    {
        return Collections.singletonList(new ClassNameTemplateOnlyVariableMessage());
    }
}
