package com.zalviren.tir.quality;

import org.json.simple.JSONObject;

/**
 * The expected quality of a test case.
 */
public final class ExpectedQuality implements Quality {
  @Override
  public final JSONObject toJson() {
    // Produces {"quality": "expected"}, a new object on each call.
    JSONObject result = new JSONObject();
    result.put("quality", "expected");
    return result;
  }
}
