/*
 * Reports that an upload could not run because a local file was missing. The path comes in through
 * the constructor, which is also the JSON creator under the key "path". getMessage turns that path
 * into an absolute-path sentence.
 */
package com.zalviren.cover.message.upload;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Represents the case when a file could not be uploaded because it was not
 * found on the local filesystem
 */
public class UploadFileMissingMessage extends UploadMessage {
  /**
   * Kept as given, which may be relative; only the message text resolves it.
   */
  public final Path path;

  public UploadFileMissingMessage(@JsonProperty("path") Path path) {
    this.path = path;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // toAbsolutePath resolves a relative path against the working directory, so "out/report.zip"
    // run from "/work" prints as "/work/out/report.zip".
    return new StringBuilder().append("The file ").append(path.toAbsolutePath())
                              .append(" could not be found when attempting the upload").toString();
  }

  /**
   * Both instances use the JVM temporary directory path; only the second carries one IOException
   * warning.
   */
  static List<UploadFileMissingMessage> createTestInstances() {
    UploadFileMissingMessage testInstance1 =
      new UploadFileMissingMessage(Paths.get(System.getProperty("java.io.tmpdir")));
    UploadFileMissingMessage testInstance2 =
      new UploadFileMissingMessage(Paths.get(System.getProperty("java.io.tmpdir")));
    testInstance2.uploadWarnings.add(new IOException("Oops!"));

    return Arrays.asList(testInstance1, testInstance2);
  }
}
