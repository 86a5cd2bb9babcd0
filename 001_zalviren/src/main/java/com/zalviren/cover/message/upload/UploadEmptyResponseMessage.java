/*
 * Reports a successful upload that came back with an empty response, giving a fixed success text
 * that stays the same whether or not upload warnings were recorded.
 */
package com.zalviren.cover.message.upload;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Represents the case when an upload was successful, but an empty response was
 * received
 */
public class UploadEmptyResponseMessage extends UploadMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "Cover Reports upload was successful";
  }

  /**
   * Builds one instance with no warnings and one carrying a single IOException warning, so both
   * states of the warning list are covered.
   */
  static List<UploadEmptyResponseMessage> createTestInstances() {
    UploadEmptyResponseMessage testInstance1 = new UploadEmptyResponseMessage();
    UploadEmptyResponseMessage testInstance2 = new UploadEmptyResponseMessage();
    testInstance2.uploadWarnings.add(new IOException("Oops!"));
    return Arrays.asList(testInstance1, testInstance2);
  }
}
