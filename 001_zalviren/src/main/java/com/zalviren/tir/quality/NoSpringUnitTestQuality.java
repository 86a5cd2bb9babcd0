package com.zalviren.tir.quality;

import com.zalviren.cover.message.BaseMessage;

import org.json.simple.JSONObject;

/**
 * The quality of a test case when no Spring unit test is produced, with the
 * message giving the reason.
 */
public final class NoSpringUnitTestQuality implements Quality {
  private final BaseMessage message;

  public NoSpringUnitTestQuality(BaseMessage message) {
    this.message = message;
  }

  public final BaseMessage getMessage() {
    return message;
  }

  @Override
  public final JSONObject toJson() {
    JSONObject result = new JSONObject();
    result.put("quality", "noSpringUnitTest");
    // A null message throws NullPointerException here, not in the constructor.
    result.put("reason", message.jsonOf());
    return result;
  }
}
