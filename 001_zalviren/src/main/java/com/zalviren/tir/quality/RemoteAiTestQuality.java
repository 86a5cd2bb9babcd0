package com.zalviren.tir.quality;

import org.json.simple.JSONObject;

/** The quality of a remote AI test case. */
public final class RemoteAiTestQuality implements Quality {
  @Override
  public final JSONObject toJson() {
    // Produces {"quality": "remoteAiTest"}, a new object on each call, with no other fields.
    JSONObject result = new JSONObject();
    result.put("quality", "remoteAiTest");
    return result;
  }
}
