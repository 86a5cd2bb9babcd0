/*
 * Reports build output lines that did not match the expected JUnit launcher path format, together
 * with the build tool that produced them. Jackson restores both from the buildTool and lines
 * properties.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** An {@link EnvironmentMessage} capturing an unexpected JUnit Launcher path format. */
public class UnexpectedJunitLauncherPathMessage extends EnvironmentMessage {
  public final String buildTool;
  public final List<String> lines;

  public UnexpectedJunitLauncherPathMessage(
      @JsonProperty("buildTool") String buildTool, @JsonProperty("lines") List<String> lines) {
    this.buildTool = buildTool;
    this.lines = lines;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The text is fixed, and the unmatched lines are kept only in the serialized field. An empty
    // list, as in the second sample, is accepted.
    return "Output file was not in the correct format";
  }

  static List<UnexpectedJunitLauncherPathMessage> createTestInstances() {
    return Arrays.asList(
        new UnexpectedJunitLauncherPathMessage("dummy-maven", Arrays.asList("foo", "bar", "baz")),
        new UnexpectedJunitLauncherPathMessage("dummy-maven", Collections.emptyList()));
  }
}
