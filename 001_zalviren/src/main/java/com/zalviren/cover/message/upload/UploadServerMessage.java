/*
 * Carries an error reply from the server: timestamp, status code, error, message text and request
 * path. The five-argument constructor maps the JSON, where the text arrives under "message" and is
 * stored in msg. Two shorter constructors fill the remaining strings with "". getMessage returns
 * msg unchanged.
 */
package com.zalviren.cover.message.upload;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class UploadServerMessage extends UploadMessage {
  public final Date   timestamp;
  public final int    status;
  public final String error;
  public final String msg;
  public final String path;

  /**
   * The JSON key "message" feeds msg, so the server's text is what getMessage later returns.
   */
  public UploadServerMessage(@JsonProperty("timestamp") Date timestamp,
                             @JsonProperty("status") int status,
                             @JsonProperty("error") String error,
                             @JsonProperty("message") String msg,
                             @JsonProperty("path") String path) {

    this.timestamp = timestamp;
    this.status = status;
    this.error = error;
    this.msg = msg;
    this.path = path;
  }

  /**
   * Error and path become "", and so does msg, so getMessage returns an empty string for messages
   * built this way.
   */
  @JsonIgnore
  public UploadServerMessage(Date timestamp, int status) {
    this(timestamp, status, "", "", "");
  }

  /**
   * Supplies only the human-readable text; error and path stay "".
   */
  @JsonIgnore
  public UploadServerMessage(Date timestamp, int status, String msg) {
    this(timestamp, status, "", msg, "");
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    return this.msg;
  }

  /**
   * Both use status 400 at the epoch timestamp with empty text; the second also has one
   * IOException warning.
   */
  static List<UploadServerMessage> createTestInstances() {
    UploadServerMessage testInstance1 = new UploadServerMessage(Date.from(Instant.EPOCH), 400);

    UploadServerMessage testInstance2 = new UploadServerMessage(Date.from(Instant.EPOCH), 400);
    testInstance2.uploadWarnings.add(new IOException("Oops"));

    return Arrays.asList(testInstance1, testInstance2);
  }
}
