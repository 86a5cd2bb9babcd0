/*
 * Reports an upload whose outcome could not be determined, with a fixed "status unknown" text that
 * ignores any warnings.
 */
package com.zalviren.cover.message.upload;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UploadNullResponseMessage extends UploadMessage {

  @Override
  @JsonIgnore
  public String getMessage() {
    return "Cover Reports upload status unknown";
  }

  /**
   * One plain instance and one holding a single IOException warning.
   */
  static List<UploadNullResponseMessage> createTestInstances() {
    UploadNullResponseMessage testInstance1 = new UploadNullResponseMessage();

    UploadNullResponseMessage testInstance2 = new UploadNullResponseMessage();
    testInstance2.uploadWarnings.add(new IOException("Oops"));

    return Arrays.asList(testInstance1, testInstance2);
  }
}
