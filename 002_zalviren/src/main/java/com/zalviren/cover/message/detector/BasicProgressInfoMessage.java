/*
 * Wraps a ready-made progress string so it can be sent as a message and shown without change.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.TestingOnly;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * A message that just carries a plain string progress message to be displayed.
 */
public class BasicProgressInfoMessage extends ProgressInfoMessage {
  public final String progressInfo;

  /**
   * Jackson rebuilds the message through this constructor from the "progressInfo" key. getMessage
   * returns the stored text as is, including null.
   */
  public BasicProgressInfoMessage(@JsonProperty("progressInfo") String progressInfo) {
    this.progressInfo = progressInfo;
  }

  @JsonIgnore
  @Override
  public String getMessage() {
    return progressInfo;
  }

  @TestingOnly
  static List<BasicProgressInfoMessage> createTestInstances() {
    return Collections.singletonList(new BasicProgressInfoMessage("foo"));
  }
}
