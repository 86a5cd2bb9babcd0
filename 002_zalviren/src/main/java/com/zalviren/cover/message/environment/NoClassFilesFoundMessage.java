/*
 * Reports that no compiled .class files were found, naming the build tool in lower case.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class NoClassFilesFoundMessage extends EnvironmentMessage {

  public final String buildTool;

  public NoClassFilesFoundMessage(
      @JsonProperty("buildTool") final String buildTool) {
    // Lower-cases with the default locale, so "Maven" is stored as "maven" and the text reads "No
    // .class files found, using maven". A null buildTool throws here.
    this.buildTool = buildTool.toLowerCase();
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return "No .class files found, using " + buildTool;
  }

  @TestingOnly
  static List<NoClassFilesFoundMessage> createTestInstances() {
    return Arrays.asList(
        new NoClassFilesFoundMessage("Maven"),
        new NoClassFilesFoundMessage("Gradle"),
        new NoClassFilesFoundMessage("Unsupported"),
        new NoClassFilesFoundMessage("ant"));
  }
}
