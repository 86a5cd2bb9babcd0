/*
 * Environment message with no fields whose fixed text says tests cannot be written because the
 * project failed to compile. It has one sample instance.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class CompilationMessage extends EnvironmentMessage
{
    @Override
    @JsonIgnore
    public String getMessage()
    {
        return "Diffblue Cover cannot write tests because your " +
                "project failed to compile.";
    }

    static List<CompilationMessage> createTestInstances()
    {
        return Collections.singletonList(new CompilationMessage());
    }
}
