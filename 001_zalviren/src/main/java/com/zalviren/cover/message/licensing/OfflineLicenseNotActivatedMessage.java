/*
 * License message with no fields telling the user that the offline license still needs activation
 * and naming the command to run; one default sample.
 */
package com.zalviren.cover.message.licensing;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class OfflineLicenseNotActivatedMessage extends LicenseMessage {
  @Override
  @JsonIgnore
  public String getMessage() {
    return "The offline license has not been activate, run `dcover activate`";
  }

  static List<OfflineLicenseNotActivatedMessage> createTestInstances() {
    return Collections.singletonList(new OfflineLicenseNotActivatedMessage());
  }
}
