/*
 * Reports a rejected trace file, pairing its path name with a free-text reason; both are public
 * fields restored by Jackson through the constructor.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class InvalidTraceMessage extends EnvironmentMessage {

  public final String pathName;
  public final String reason;

  public InvalidTraceMessage(
          @JsonProperty("pathName") String pathName,
          @JsonProperty("reason") String reason) {
    this.pathName = pathName;
    this.reason = reason;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    // The sample gives "Invalid trace file: pathName=path/to/trace/file: further detail about this
    // error".
    return "Invalid trace file: pathName=" + pathName + ": " + reason;
  }

  static List<InvalidTraceMessage> createTestInstances() {
    return Collections.singletonList(new InvalidTraceMessage("path/to/trace/file", "further detail about this error"));
  }
}
