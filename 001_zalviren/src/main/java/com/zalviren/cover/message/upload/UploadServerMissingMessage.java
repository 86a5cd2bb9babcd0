/*
 * Reports an upload that failed because the target server could not be reached, keeping the target
 * URI and the underlying failure. getMessage builds a sentence from the target alone, so the cause
 * does not appear in it.
 */
package com.zalviren.cover.message.upload;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

/**
 * Represents the case when an upload failed because the server could not be
 * found
 */
public class UploadServerMissingMessage extends UploadMessage {
  /**
   * The upload address, printed in full by getMessage.
   */
  public final URI target;

  // The underlying failure is recorded as this message's cause
  public UploadServerMissingMessage(@JsonProperty("cause") Throwable cause,
                                    @JsonProperty("target") URI target) {
    this.target = target;
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return new StringBuilder().append("The server at ").append(this.target.toString())
                              .append(" could not be found").toString();
  }

  /**
   * Both instances use a SocketException cause and the same target; only the second carries an
   * IOException warning.
   */
  static List<UploadServerMissingMessage> createTestInstances() {
    UploadServerMissingMessage testInstance1 =
      new UploadServerMissingMessage(new SocketException("A test cause."), URI.create("http://example.com/report/upload"));
    UploadServerMissingMessage testInstance2 =
      new UploadServerMissingMessage(new SocketException("A test cause."), URI.create("http://example.com/report/upload"));
    testInstance2.uploadWarnings.add(new IOException("Oops"));

    return Arrays.asList(testInstance1, testInstance2);
  }
}
