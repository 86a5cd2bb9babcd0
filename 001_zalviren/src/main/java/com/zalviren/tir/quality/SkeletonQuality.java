package com.zalviren.tir.quality;

import org.json.simple.JSONObject;

/**
 * The quality of a skeleton test case.
 */
public final class SkeletonQuality implements Quality {
  @Override
  public final JSONObject toJson() {
    // Produces {"quality": "skeleton"}, a new object on each call.
    JSONObject result = new JSONObject();
    result.put("quality", "skeleton");
    return result;
  }
}
