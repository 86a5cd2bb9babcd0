/*
 * Reports that no compiled .class files were found and names the build tool used; only the
 * lowercased tool name is stored, and the message is built from it.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/** No compiled .class files were found for the project using the given build tool. */
public class NoClassFilesFoundMessage extends EnvironmentMessage {

  public final String buildTool;

  public NoClassFilesFoundMessage(@JsonProperty("buildTool") String buildTool) {
    // Lowercasing also happens when Jackson rebuilds the message, so "Maven" reads back as
    // "maven"; a null argument throws NullPointerException here.
    this.buildTool = buildTool.toLowerCase();
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return "No .class files found, using " + buildTool;
  }

  static List<NoClassFilesFoundMessage> createTestInstances() {
    return Arrays.asList(
        new NoClassFilesFoundMessage("Maven"),
        new NoClassFilesFoundMessage("Gradle"),
        new NoClassFilesFoundMessage("Unsupported"),
        new NoClassFilesFoundMessage("ant"));
  }
}
