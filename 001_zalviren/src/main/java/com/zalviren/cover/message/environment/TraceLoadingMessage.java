/*
 * Reports a failure to load an execution trace from a file, and keeps the file path together with
 * the exception given as the cause. The constructor passes the Throwable to initCause, while
 * getMessage names only the path. For the test instance that path is the absolute form of a.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/** An {@link EnvironmentMessage} capturing a failure when loading a trace file. */
public class TraceLoadingMessage extends EnvironmentMessage {

  public final Path traceFile;

  public TraceLoadingMessage(
      @JsonProperty("traceFile") Path traceFile, @JsonProperty("cause") Throwable t) {
    this.traceFile = traceFile;
    this.initCause(t);
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return new StringBuilder()
        .append("Failed to load execution trace from ")
        .append(traceFile)
        .toString();
  }

  static List<TraceLoadingMessage> createTestInstances() {
    Path path = Paths.get("a").toAbsolutePath();
    return Collections.singletonList(new TraceLoadingMessage(path, new IOException()));
  }
}
