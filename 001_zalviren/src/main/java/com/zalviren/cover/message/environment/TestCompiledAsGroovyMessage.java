/*
 * Reports that compiling a dummy test as Groovy failed for a build goal, and keeps the build tool,
 * an optional build command and the captured output lines. Jackson fills all four fields through
 * the constructor. The constructor takes goal first and buildTool second, which differs from the
 * field order. getMessage reads only goal and buildOutput.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/** An {@link EnvironmentMessage} capturing the outcome of test compilation as Groovy. */
public class TestCompiledAsGroovyMessage extends EnvironmentMessage {

  public final String buildTool;
  /**
   * May be null; the second and third test instances pass null here.
   */
  @Nullable public final String buildCommand;
  public final String goal;
  public final List<String> buildOutput;

  public TestCompiledAsGroovyMessage(
      @JsonProperty("goal") String goal,
      @JsonProperty("buildTool") String buildTool,
      @Nullable @JsonProperty("buildCommand") String buildCommand,
      @JsonProperty("buildOutput") List<String> buildOutput) {
    this.goal = goal;
    this.buildTool = buildTool;
    this.buildCommand = buildCommand;
    this.buildOutput = buildOutput;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The output list is appended through its toString, so the lines appear in brackets, separated
    // by commas, directly after the colon. An empty list gives "reason:[]".
    return new StringBuilder()
        .append("The build system attempted to compile a dummy test as groovy for the goal ")
        .append(goal)
        .append(", it failed with reason:")
        .append(buildOutput)
        .toString();
  }

  /**
   * Covers a present and an absent build command, and an empty output list.
   */
  static List<TestCompiledAsGroovyMessage> createTestInstances() {
    return Arrays.asList(
        new TestCompiledAsGroovyMessage(
            "org.codehaus.gmavenplus:gmavenplus-plugin:1.4:testCompile",
            "MAVEN",
            "mvn test",
            Arrays.asList(
                "[ERROR] /home/Project/src/test/java/com/example/FooTest.java"
                    + ": 11: error message;",
                "[ERROR]    solution: bar",
                "[ERROR]    message continued")),
        new TestCompiledAsGroovyMessage(
            "org.codehaus.gmavenplus:gmavenplus-plugin:1.4:testCompile",
            "MAVEN",
            null,
            Arrays.asList(
                "[ERROR] /home/Project/src/test/java/com/example/FooTest.java"
                    + ": 11: error message;",
                "[ERROR]    solution: bar",
                "[ERROR]    message continued")),
        new TestCompiledAsGroovyMessage(
            "org.codehaus.gmavenplus:gmavenplus-plugin:1.4:testCompile",
            "MAVEN",
            null,
            Collections.emptyList()));
  }
}
