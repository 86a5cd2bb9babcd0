/*
 * Reports a successful upload that returned a non-empty text reply. The reply is stored in msg,
 * read from the JSON key "msg", while getMessage returns a fixed, hedged success line that does
 * not include it.
 */
package com.zalviren.cover.message.upload;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Represents the case when an upload was successful and a non-empty string
 * response was received from the server
 */
public class UploadStringResponseMessage extends UploadMessage {
  public final String msg;

  /**
   * The server reply is kept as a public field so callers can still read it.
   */
  public UploadStringResponseMessage(@JsonProperty("msg") String msg) {
    this.msg = msg;
  }

  @Override
  @JsonIgnore
  public String getMessage() {
    // Fixed text; neither msg nor the warnings change it.
    return "Upload was successful, we think";
  }

  /**
   * One instance without warnings and one with a single IOException warning, both using the same
   * reply text.
   */
  static List<UploadStringResponseMessage> createTestInstances() {
    UploadStringResponseMessage testInstance1 = new UploadStringResponseMessage("The message");
    UploadStringResponseMessage testInstance2 = new UploadStringResponseMessage("The message");
    testInstance2.uploadWarnings.add(new IOException("Oops"));
    return Arrays.asList(testInstance1, testInstance2);
  }
}
