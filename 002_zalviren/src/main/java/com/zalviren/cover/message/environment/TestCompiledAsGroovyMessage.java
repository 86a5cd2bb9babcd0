/*
 * Describes a build in which a dummy test was compiled as Groovy for a given goal and the
 * compilation failed. It keeps the goal, the build tool, an optional build command and the
 * captured output lines, and Jackson binds each of them by name through the constructor.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class TestCompiledAsGroovyMessage extends EnvironmentMessage {

    public final String buildTool;

    /**
     * Null when no build command is known; the second and third samples use this case.
     */
    @Nullable
    public final String buildCommand;

    public final String goal;

    public final List<String> buildOutput;

    /**
     * Arguments come in the order goal, buildTool, buildCommand, buildOutput, which differs from
     * the field order, so positional callers must follow this parameter list.
     */
    public TestCompiledAsGroovyMessage(
            @JsonProperty("goal") final String goal,
            @JsonProperty("buildTool") final String buildTool,
            @Nullable @JsonProperty("buildCommand") final String buildCommand,
            @JsonProperty("buildOutput") final List<String> buildOutput) {
        this.goal = goal;
        this.buildTool = buildTool;
        this.buildCommand = buildCommand;
        this.buildOutput = buildOutput;
    }

    @JsonIgnore
    @Override
    public String getMessage() {
        // Appends the output list through its toString, so three lines print as "[line1, line2,
        // line3]" and an empty list as "[]"; a null list prints "null".
        return "The build system attempted to compile a dummy test as groovy for the goal " + goal + ", it failed with reason:" + buildOutput;
    }

    @TestingOnly
    static List<TestCompiledAsGroovyMessage> createTestInstances() {
        return Arrays.asList(
                new TestCompiledAsGroovyMessage("org.codehaus.gmavenplus:gmavenplus-plugin:1.4:testCompile", "MAVEN", "mvn test", Arrays.asList("[ERROR] /home/Project/src/test/java/com/example/FooTest.java: 11: error message;", "[ERROR]    solution: bar", "[ERROR]    message continued")),
                new TestCompiledAsGroovyMessage("org.codehaus.gmavenplus:gmavenplus-plugin:1.4:testCompile", "MAVEN", null, Arrays.asList("[ERROR] /home/Project/src/test/java/com/example/FooTest.java: 11: error message;", "[ERROR]    solution: bar", "[ERROR]    message continued")),
                new TestCompiledAsGroovyMessage("org.codehaus.gmavenplus:gmavenplus-plugin:1.4:testCompile", "MAVEN", null, Collections.emptyList())
        );
    }
}
