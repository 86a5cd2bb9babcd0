/*
 * Reports a failure to write a report file. It holds the target path as a field and the underlying
 * exception as its cause, and derives the readable text from the path only when asked.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class WriteReportMessage extends EnvironmentMessage {

  public final Path reportPath;

  public WriteReportMessage(@JsonProperty("reportPath") Path reportPath,
                            @JsonProperty("cause") Throwable e) {
    this.reportPath = reportPath;
    // The failure is stored as the cause rather than as a field, and Jackson reads it back from
    // the JSON property named cause.
    initCause(e);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // The path is resolved at message time, so a relative out/report.json prints prefixed by the
    // current directory.
    return "Failed to write report to file '" + reportPath.toAbsolutePath() + "'";
  }

  @TestingOnly
  public static List<WriteReportMessage> createTestInstances() {
    // The JVM temp directory serves as a sample path.
    return Collections.singletonList(
        new WriteReportMessage(
            Paths.get(System.getProperty("java.io.tmpdir")),
            new IOException()));
  }
}
