/*
 * Environment message with no fields that reports that no build system was found. Unlike most
 * sibling messages, its createTestInstances is public.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class BuildSystemNoneFoundMessage extends EnvironmentMessage
{
    public static List<BuildSystemNoneFoundMessage> createTestInstances()
    {
        return Collections.singletonList(new BuildSystemNoneFoundMessage());
    }

    @Override
    @JsonIgnore
    public String getMessage()
    {
        return "Can't find any build system";
    }
}
