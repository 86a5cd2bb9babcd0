/*
 * Reports a failure to write the report file, keeping the target path and attaching the underlying
 * failure as the cause through initCause.
 */
package com.zalviren.cover.message.environment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class WriteReportMessage extends EnvironmentMessage {
  public final Path reportPath;

  public WriteReportMessage(
      @JsonProperty("reportPath") Path reportPath, @JsonProperty("cause") Throwable cause) {
    this.reportPath = reportPath;
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // A relative reportPath is shown resolved against the current directory.
    return "Failed to write report to file '" + reportPath.toAbsolutePath() + "'";
  }

  public static List<WriteReportMessage> createTestInstances() {
    return Collections.singletonList(
        new WriteReportMessage(Paths.get(System.getProperty("java.io.tmpdir")), new IOException()));
  }
}
